/*
 * Base for validator-backed Struts forms, giving subclasses a logger, the request's message
 * resources and typed access to Spring beans in the root web application context.
 */
package com.syrotor.common.struts.action;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.util.MessageResources;
import org.apache.struts.validator.ValidatorForm;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/************************************************************************************************************************************************************************************************
 * 기능 설명 : 공통 Action Form
 ***********************************************************************************************************************************************************************************************/
public abstract class BaseActionForm extends ValidatorForm {
	/**
	 * Marked transient so the logger stays out of the form's serialized state.
	 */
	protected final transient Logger log = Logger.getLogger(getClass());

	public BaseActionForm() {
		super();
	}

	protected MessageResources getResources(final HttpServletRequest request) {
		// Reads the message bundle that Struts stores in the request under its messages key;
		// returns null if that attribute is absent.
		return (MessageResources) request.getAttribute(Globals.MESSAGES_KEY);
	}
    
    public <T> T getBean(String beanName, Class<T> requiredType) {
        // Depends on the servlet the form is attached to, so it works only after Struts has set
        // that servlet on the form.
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servlet.getServletContext());
        return ctx.getBean(beanName, requiredType);
    }
}
