/*
 * Wraps each Struts action that extends it in a shared request envelope. execute puts the session
 * id on the log context, records the running action in the session, then hands off to the
 * subclass's doExecute. Exceptions are logged and rethrown unchanged, and the log context is
 * popped in every case. The getBean helpers look up beans in the Spring root web context of the
 * servlet.
 */
package com.syrotor.common.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/************************************************************************************************************************************************************************************************
 * 기능 설명 : 공통 Action
 ***********************************************************************************************************************************************************************************************/
public abstract class BaseAction extends Action {
	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * Subclass hook that holds the real action logic; execute returns its forward unchanged.
	 */
	public abstract ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// This is pushed before the try so that the pop in finally keeps the per-thread stack
		// balanced.
		NDC.push(request.getSession().getId()); //set SessionID to Log4j Nested Diagnostic Context

		try {			
			if (log.isDebugEnabled()) {
				log.debug("action : " + this.getClass());
			}

			HttpSession session = request.getSession();
			
			// The Class object itself is stored here, not its name, so code that reads LAST_ACTION
			// gets a Class.
			session.setAttribute("LAST_ACTION", this.getClass());
			session.setAttribute("LAST_METHOD", "doExecute");
			
			return doExecute(mapping, form, request, response);
						
		} catch (Exception e) {
			log.error("Exception occur : ", e);
			throw e;
		} finally {			
			log.debug("leaving : ");
			NDC.pop();
		}
	}

	public Object getBean(String beanName) {
		// Throws if no root Spring context is registered in the servlet context.
		ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servlet.getServletContext());
		return ctx.getBean(beanName);
	}
    
    public <T> T getBean(String beanName, Class<T> requiredType) {
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servlet.getServletContext());
        return ctx.getBean(beanName, requiredType);
    }
}
