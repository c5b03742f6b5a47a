/*
 * Adds logging and session bookkeeping around Struts method dispatch. execute reads the method
 * name from the request parameter named in the mapping and stores it, with the action class name,
 * in the session. It then lets DispatchAction invoke that method. The session id stays on the log
 * context for the whole call and is popped in finally. Helpers fetch Spring beans from the root
 * web context and the current user from the Spring Security context.
 */
package com.syrotor.common.struts.action;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.support.WebApplicationContextUtils;

/************************************************************************************************************************************************************************************************
 * Struts Action with spring support
 ***********************************************************************************************************************************************************************************************/
public abstract class BaseDispatchAction extends DispatchAction {
	protected final Logger log = Logger.getLogger(getClass());
    
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		NDC.push(request.getSession().getId()); //set SessionID to Log4j Nested Diagnostic Context
		
		ActionForward forward = null;
		try {
			// Sets the JVM-wide default locale, so the change affects every thread, not only this
			// request.
			Locale.setDefault(Locale.US);
			log.debug("set default Locale=" + Locale.getDefault());
			
			String parameter = mapping.getParameter();
			// For a mapping whose parameter is "method" and a request with ?method=save, method is
			// "save"; it is null when the request lacks that parameter.
			String method = request.getParameter(parameter);
			
			// clazz is the field inherited from DispatchAction that holds the runtime class, so
			// the subclass name is stored here as a String.
			String action = clazz.getName();
			
			log.debug("action : " + action);
			log.debug("method : " + method);

			HttpSession session = request.getSession();
			
			session.setAttribute("LAST_ACTION", action);
			session.setAttribute("LAST_METHOD", method);
			
			forward = super.execute(mapping, form, request , response);

		} catch (Exception ex) {
			log.error("Exception in action: " + this.getClass(), ex);
			
			throw ex;
		} finally {
			log.debug("leaving : ");
			NDC.pop();
		}

		return forward;
	}

	public Object getBean(String beanName) {
		ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servlet.getServletContext());
		return ctx.getBean(beanName);
	}
    
    public <T> T getBean(String beanName, Class<T> requiredType) {
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servlet.getServletContext());
        return ctx.getBean(beanName, requiredType);
    }

    public String getUserName() throws Exception {
        return getUser().getUsername();
    }

    public UserDetails getUser() throws Exception {
        // Assumes an authenticated request whose principal is a UserDetails; otherwise the
        // dereference or the cast fails.
        return (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }
}
