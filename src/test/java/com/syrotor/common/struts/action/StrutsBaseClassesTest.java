/*
 * Drives the Struts base classes outside a container. A mock servlet context holds a Spring root
 * context with one bean, a bare ActionServlet points at it, and each action runs against a mock
 * request. The tests check the forward returned, the session attributes that name the last action
 * and method, bean and user lookup, and message resources. They also check that failures reach the
 * caller with log4j's NDC left empty.
 */
package com.syrotor.common.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.util.MessageResources;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class StrutsBaseClassesTest {
	/**
	 * Throws when a fail parameter is present, otherwise forwards to done.
	 */
	public static class HelloAction extends BaseAction {
		public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			if (request.getParameter("fail") != null)
				throw new IllegalStateException("failed");
			return mapping.findForward("done");
		}
	}

	/**
	 * Struts dispatch picks greet or fail by the request parameter that the mapping names, here
	 * method.
	 */
	public static class HelloDispatchAction extends BaseDispatchAction {
		public ActionForward greet(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			return mapping.findForward("done");
		}

		public ActionForward fail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			throw new IllegalStateException("failed");
		}
	}

	public static class HelloForm extends BaseActionForm {
		private static final long serialVersionUID = 1L;
	}

	private final MockServletContext servletContext = new MockServletContext();
	/**
	 * The servlet is never initialised, so getServletContext is overridden to hand the base
	 * classes the mock context.
	 */
	private final ActionServlet servlet = new ActionServlet() {
		private static final long serialVersionUID = 1L;

		public ServletContext getServletContext() {
			return servletContext;
		}
	};
	private final MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final ActionMapping mapping = new ActionMapping();

	@Before
	public void setUp() {
		// The Spring context must be refreshed before use and stored under the root attribute,
		// where the base classes' getBean calls find it. The greeting bean is the string hello.
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(servletContext);
		context.getBeanFactory().registerSingleton("greeting", "hello");
		context.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		mapping.addForwardConfig(new ActionForward("done", "/done.jsp", false));
		// Names the request parameter that BaseDispatchAction reads to choose its method.
		mapping.setParameter("method");
	}

	@After
	public void tearDown() {
		// The security context is bound to the thread, so clearing it keeps alice from reaching
		// the next test.
		SecurityContextHolder.clearContext();
	}

	@Test
	public void baseActionRunsDoExecute() throws Exception {
		HelloAction action = new HelloAction();
		action.setServlet(servlet);

		assertSame(mapping.findForward("done"), action.execute(mapping, null, request, response));
		// BaseAction stores the action's Class here, while the dispatch case stores the class name
		// as a String.
		assertEquals(HelloAction.class, request.getSession().getAttribute("LAST_ACTION"));
		assertEquals("doExecute", request.getSession().getAttribute("LAST_METHOD"));
		assertEquals("hello", action.getBean("greeting"));
		assertEquals("hello", action.getBean("greeting", String.class));
	}

	@Test
	public void baseDispatchActionCallsTheNamedMethod() throws Exception {
		HelloDispatchAction action = new HelloDispatchAction();
		action.setServlet(servlet);
		request.setParameter("method", "greet");
		User user = new User("alice", "secret", AuthorityUtils.NO_AUTHORITIES);
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null));

		assertSame(mapping.findForward("done"), action.execute(mapping, null, request, response));
		assertEquals(HelloDispatchAction.class.getName(), request.getSession().getAttribute("LAST_ACTION"));
		assertEquals("greet", request.getSession().getAttribute("LAST_METHOD"));
		assertEquals("hello", action.getBean("greeting"));
		// The principal set above comes back as the same object, and its user name is alice.
		assertSame(user, action.getUser());
		assertEquals("alice", action.getUserName());
	}

	@Test
	public void baseActionFormGivesResourcesAndBeans() {
		HelloForm form = new HelloForm();
		form.setServlet(servlet);
		// Struts' own message bundle is placed under Globals.MESSAGES_KEY, so getResources returns
		// that exact instance from the request.
		MessageResources resources = MessageResources.getMessageResources("org.apache.struts.action.ActionResources");
		request.setAttribute(Globals.MESSAGES_KEY, resources);

		assertSame(resources, form.getResources(request));
		assertEquals("hello", form.getBean("greeting", String.class));
	}

	@Test
	public void failuresReachTheCallerAndLeaveTheNdcEmpty() throws Exception {
		// Both parameters are set so that one request makes each action fail. HelloAction fails
		// through the fail parameter, and the dispatch action fails by calling its fail method.
		request.setParameter("fail", "yes");
		request.setParameter("method", "fail");
		for (Action action : new Action[] { new HelloAction(), new HelloDispatchAction() }) {
			try {
				action.execute(mapping, null, request, response);
				fail("no exception from " + action.getClass().getSimpleName());
			} catch (IllegalStateException expected) {
				// The IllegalStateException arrives as thrown, with its message, not wrapped.
				assertEquals("failed", expected.getMessage());
			}
			// Nothing is left on log4j's NDC stack after the exception.
			assertEquals(0, NDC.getDepth());
		}
	}
}
