/*
 * Hibernate interceptor that writes an audit record as each entity event arrives, with no
 * buffering. onSave, onFlushDirty and onDelete all pass into log. log skips any class without
 * @AuditableEntity. Otherwise it builds an AuditLogCommon holding one AuditLogFieldCommon per
 * audited property: every property under ALLFIELDS, and only @AuditableField ones otherwise. Each
 * record is saved through logToDB in its own session, so sessionFactory must be set before the
 * first audited event, and is then written to the debug log.
 */
package com.syrotor.common.db.audit;

import com.syrotor.common.db.audit.annotation.AuditBehavior;
import com.syrotor.common.db.audit.annotation.AuditableEntity;
import com.syrotor.common.db.audit.annotation.AuditableField;
import com.syrotor.common.db.audit.impl.AuditLogCommon;
import com.syrotor.common.db.audit.impl.AuditLogFieldCommon;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.ReflectionUtils;

public class AuditLogInterceptor extends EmptyInterceptor { 
	private static final long serialVersionUID = 5508500272218729830L;
	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * Used only by logToDB; when it is unset, logToDB throws, and log catches and logs the
	 * exception, so no audit row is written.
	 */
	SessionFactory sessionFactory; 
 
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	} 

	/**
	 * The deleted state goes in as state, with no current or previous arrays. log adds no fields
	 * for DELETE, so only entity name, id, user and date are kept.
	 */
	public void onDelete(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		log.debug("onDelete : ");
	    log(entity, id, state, propertyNames, types, null, null, DBOperation.DELETE);
	} 


	/**
	 * Passes null as state so that log takes the comparison branch; returning false tells
	 * Hibernate the current state was not changed here.
	 */
	public boolean onFlushDirty(Object entity, Serializable id, 
			Object[] currentState, Object[] previousState, 
			String[] propertyNames, Type[] types) { 
		log.debug("onFlushDirty : ");
	    log(entity, id, null, propertyNames, types, currentState, previousState, DBOperation.UPDATE); 
	    return false;
	} 

	public boolean onLoad(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		/* Not supported */
		return false;
	} 

	/**
	 * Passed as UPDATE, but because state is non-null, log relabels the action CREATE as soon as
	 * one audited property is found; with no audited property it stays UPDATE.
	 */
	public boolean onSave(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		log.debug("onSave : ");
        log(entity, id, state, propertyNames, types, null, null, DBOperation.UPDATE);
        return true;
	} 


	/**
	 * Only writes each flushed entity to the debug log; records are written during the callbacks,
	 * not here.
	 */
	public void postFlush(Iterator entities) { 
		log.debug("postFlush : ");
		while (entities.hasNext()) { 
			Object entity = entities.next();
			log.debug("entity : " + ToStringBuilder.reflectionToString(entity));
			log.debug("entity hash : " + entity.hashCode());
		} 
	} 

	public void log(Object entity, Serializable id, Object[] state, String[] propertyNames, 
			Type[] types,  Object[] currentState, Object[] previousState, DBOperation action) throws CallbackException {

		log.debug("entity : " + ToStringBuilder.reflectionToString(entity));
		log.debug("entity hash : " + entity.hashCode());
		log.debug("currentState : " + ToStringBuilder.reflectionToString(currentState));
		log.debug("previousState : " + ToStringBuilder.reflectionToString(previousState));
		
        // ALLFIELDS decides whether every property is recorded or only those carrying
        // @AuditableField; classes without @AuditableEntity are skipped before anything is built.
        boolean auditAllFields = true;
        AuditableEntity auditableEntity = entity.getClass().getAnnotation(AuditableEntity.class);
 		if (auditableEntity==null) {
 			log.debug("No annotation apply > skip audit class : " + entity.getClass().getName());
 			return;
 		}else{
 			if (auditableEntity.defaultAudit()==AuditBehavior.ALLFIELDS){
 				auditAllFields = true;
 			}else{
 				auditAllFields = false;
 			}
 		}

		try{ 
            AuditLog auditLog = new AuditLogCommon(); 
            auditLog.setEntity(entity);
            if (id != null)
                auditLog.setEntityId(id.toString());
            auditLog.setEntityName(entity.getClass().getSimpleName());
            auditLog.setAction(action.name());
            auditLog.setUpdatedBy(this.getUserName());
            auditLog.setUpdatedDate(new Date()); 
	        if (action != DBOperation.DELETE){
	            // i indexes the state arrays, which run parallel to propertyNames.
	            int i=0; 
	            for(String s : propertyNames){        	
	            	// findField also looks in the superclasses, so inherited properties are audited.
	            	Field f =  ReflectionUtils.findField(entity.getClass(), s);
	            	if (auditAllFields || f.isAnnotationPresent(AuditableField.class)){
		            	// Only onSave and onDelete pass state, and DELETE never reaches here, so
		            	// this branch handles saves and sets no old value.
		            	if (state != null){ //create object
		            		auditLog.setAction(DBOperation.CREATE.name());
			                AuditLogField logField = new AuditLogFieldCommon();
			                logField.setFieldName(s);
			                logField.setNewValue(toString(state, i));
			                logField.setAuditLog(auditLog);
			                auditLog.addField(logField);
		            	}else if (previousState == null || !isEqual(previousState[i], currentState[i])){ 
			                AuditLogField logField = new AuditLogFieldCommon();
			                logField.setFieldName(s);
			                logField.setOldValue(toString(previousState, i));
			                logField.setNewValue(toString(currentState, i));
			                logField.setAuditLog(auditLog);
			                auditLog.addField(logField);
		                }
	            	}
	                // Incremented for every property, audited or not, so i stays aligned with the
	                // arrays.
	                i++;
	            }
	        } 
	        // Database first: if logToDB throws, logToFile is skipped and the catch below logs the
	        // exception.
	        this.logToDB(auditLog);
	        this.logToFile(auditLog);
		} catch (Exception e) { 
			log.error("", e);
		} 
		
	} 
  
    /**
     * Compares through the non-null side: isEqual(null, "x") runs "x".equals(null), giving false;
     * two nulls give true.
     */
    public boolean isEqual(Object o1, Object o2){
    	if (o1 == null && o2 == null)
    		return true;
    	if (o1 != null)
    		return o1.equals(o2);
    	else
    		return o2.equals(o1);
    }
    
    /**
     * Returns null for a null array or a null element, so the stored value is null rather than the
     * text "null".
     */
    private String toString(Object[] state, int index){
    	if (state != null && state[index] != null)
    		return state[index].toString();
    	return null;
    }
    
    public void logToDB(AuditLog auditLog) throws CallbackException {
    	// Saves and commits through a new session, separate from the one being flushed, and
    	// closes it.
    	Session session = sessionFactory.openSession();
    	try {
    		Transaction tx = session.beginTransaction();
    		session.save(auditLog);
    		tx.commit();
    	} finally {
    		session.close();
    	}
    }
    
    public void logToFile(AuditLog auditLog) throws CallbackException {
    	log.debug(auditLog);
    }
    
    /**
     * A UserDetails principal gives its username; any other principal gives its toString. No
     * authentication, or a null or empty name, becomes "anonymous".
     */
    private String getUserName(){
    	String username = null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object obj = authentication == null ? null : authentication.getPrincipal();
        if (obj instanceof UserDetails){
            username = ((UserDetails) obj).getUsername();
        }else if (obj != null){
            username = obj.toString();
        }
        if (username == null || username.equals("")){
        	username = "anonymous";
        }
        return username;
    } 
}
