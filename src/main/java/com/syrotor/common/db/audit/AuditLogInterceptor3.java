/*
 * Hibernate interceptor that defers auditing. onSave, onFlushDirty and onDelete only capture their
 * arguments as AuditLogHash entries in changedRecords; postFlush later replays each entry through
 * log and then empties the set. log keeps the @AuditableEntity and @AuditableField selection
 * rules. It also instantiates the log and field classes named in the annotation by reflection,
 * takes the entity id from getId, and records properties whose type implements IEntity by their
 * id. changedRecords is the state shared between the callbacks and postFlush, and
 * afterTransactionCompletion also empties it.
 */
package com.syrotor.common.db.audit;

import com.syrotor.common.db.IEntity;
import com.syrotor.common.db.audit.annotation.AuditBehavior;
import com.syrotor.common.db.audit.annotation.AuditableEntity;
import com.syrotor.common.db.audit.annotation.AuditableField;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.hibernate.type.Type;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.ReflectionUtils;

/**
 * Collects changed records in a HashSet and writes their audit logs
 * after flush, each in its own session.
 */
public class AuditLogInterceptor3 extends EmptyInterceptor{
    private static final long serialVersionUID = 5508500272218729830L;
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Read only by logToDB; if it is unset, the failure is caught and logged in log.
     */
    SessionFactory sessionFactory; 

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

    /**
     * Raw set filled by the callbacks and drained by postFlush; as a HashSet it writes records in
     * no fixed order, and whether two entries collapse depends on AuditLogHash's equality.
     */
    private Set changedRecords = new HashSet();  //keep for manual commit

	public void onDelete(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		log.debug("onDelete : ");
	    saveToHash(entity, id, propertyNames, types, state, null, DBOperation.DELETE); 
	} 

	/**
	 * Returning false tells Hibernate the state arrays were not changed.
	 */
	public boolean onFlushDirty(Object entity, Serializable id, 
			Object[] currentState, Object[] previousState, 
			String[] propertyNames, Type[] types) { 
		log.debug("onFlushDirty : ");
	    saveToHash(entity, id, propertyNames, types, currentState, previousState, DBOperation.UPDATE);
	    return false;
	} 

	public boolean onLoad(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		/* Not supported */
		return false;
	} 

	public boolean onSave(Object entity, Serializable id, 
			Object[] state, String[] propertyNames, 
			Type[] types) { 
		log.debug("onSave : ");
		saveToHash(entity, id, propertyNames, types, state, null, DBOperation.CREATE);
        return true;
	}  

	/**
	 * Makes no audit decision: annotation checks and field selection wait until log runs from
	 * postFlush.
	 */
	public void saveToHash(Object entity, Serializable id, 
			String[] propertyNames, 
			Type[] types, Object[] currentState, Object[] previousState, DBOperation action) throws CallbackException {

		AuditLogHash auditLogHash = new AuditLogHash();
		auditLogHash.setEntity(entity);
		auditLogHash.setId(id);
		auditLogHash.setPropertyNames(propertyNames);
		auditLogHash.setTypes(types);
		auditLogHash.setCurrentState(currentState);
		auditLogHash.setPreviousState(previousState);
		auditLogHash.setAction(action);
		changedRecords.add(auditLogHash); 
	} 

    //writes the collected records once the flush is done
	public void postFlush(Iterator entities) {
		// Clearing in finally drops the pending records even if a replay throws, so none are
		// written twice by the next flush.
		try {
			log.debug("postFlush : ");
			Iterator itr = changedRecords.iterator();
			while (itr.hasNext()) {
				AuditLogHash logRecord = (AuditLogHash) itr.next();
				log(logRecord.getEntity(), logRecord.getId(), logRecord
						.getPropertyNames(), logRecord.getTypes(), logRecord
						.getCurrentState(), logRecord.getPreviousState(),
						logRecord.getAction());
			}
		} finally {
			changedRecords.clear();
		}
	}

	@Override
	public void afterTransactionCompletion(Transaction tx) {
        // Hibernate calls this after commit or rollback, so entries that were captured but never
        // reached by postFlush are discarded.
        changedRecords.clear();
	}

	/**
	 * Either state array may be null: previousState is null for saves and deletes.
	 */
	public void log(Object entity, Serializable id, 
			String[] propertyNames, Type[] types,
			Object[] currentState, Object[] previousState, DBOperation action) throws CallbackException {

		log.debug("entity hash(xxyyzz) : " + entity.hashCode());
		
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
			
            // The annotation's auditLogEntity names the class to create; that class needs a public
            // no-argument constructor, and a bad name lands in the catch below.
            AuditLog auditLog = (AuditLog)Class.forName(auditableEntity.auditLogEntity()).newInstance();

            auditLog.setEntity(entity);

            // The id comes from calling getId on the entity itself, not from the id argument.
            auditLog.setEntityId(getObjectId(entity));

            auditLog.setEntityName(entity.getClass().getSimpleName());
            auditLog.setAction(action.name());
            auditLog.setUpdatedBy(this.getUserName());
            auditLog.setUpdatedDate(new Date());
            
	        if (action != DBOperation.DELETE){
	            int i=0; 
	            for(String s : propertyNames){        	
	            	Field f =  ReflectionUtils.findField(entity.getClass(), s);
	            	if (auditAllFields || f.isAnnotationPresent(AuditableField.class)){
		            	// CREATE records every audited field. UPDATE records only fields whose old
		            	// and new values differ, or every audited field when the old state is unknown.
		            	if (DBOperation.CREATE.equals(action) || previousState == null || !isEqual(previousState[i], currentState[i])){
			                // A new instance of the annotation's field class is made for each
			                // recorded property.
			                AuditLogField logField = (AuditLogField)Class.forName(auditableEntity.auditLogFieldEntity()).newInstance();
			                logField.setFieldName(s);
			                logField.setAuditLog(auditLog);
			                auditLog.addField(logField);
			                // Example: a property changing from an IEntity with id 5 to one with
			                // id 7 records old "5" and new "7"; other types record their toString.
			                if (isEntityClass(f)){
				                logField.setOldValue(getObjectId(previousState, i));
				                logField.setNewValue(getObjectId(currentState, i));
			                }else{
				                logField.setOldValue(toString(previousState, i));
				                logField.setNewValue(toString(currentState, i));
			                }
		                }
	            	}
	                // Advanced for every property so that i stays aligned with propertyNames.
	                i++;
	            }
	        }
	    	// Database first; if logToDB throws, logToFile is skipped and the catch logs the
	    	// exception, leaving the flush unaffected.
	    	logToDB(auditLog);
			logToFile(auditLog);
		} catch (Exception e) { 
			log.error("", e);
		} 
		
	} 
	
	/**
	 * If the field is an entity, use id as oldvalue/newvalue
	 * @param f
	 * @return
	 */
	private static boolean isEntityClass(Field f){
		// getInterfaces lists only the interfaces the field's type declares directly, so a type
		// that gets IEntity through a superclass or a subinterface is recorded by toString
		// instead.
		Class[] inf = f.getType().getInterfaces();
		if (inf != null){
			for(Class c: inf)
				if (c.equals(IEntity.class))
					return true;
		}
		return false;
	}
	
	/**
	 * A null array, as previousState is for creates, gives null.
	 */
	private String getObjectId(Object[] state, int index) throws Exception{
		if (state != null)
			return getObjectId(state[index]);
		return null;
	}
	/**
	 * getId is looked up by name with no parameters and invoked with a null argument array, which
	 * reflection treats as no arguments; the result's toString is the stored value.
	 */
	private String getObjectId(Object state) throws Exception{
		if (state != null){
			// findMethod also looks in the superclasses, so an inherited getId is found.
			Method m =  ReflectionUtils.findMethod(state.getClass(), "getId");
			return m.invoke(state, null).toString();
		}
		return null;
	}

	/**
	 * Null for a null array or element, so the stored value is null rather than "null".
	 */
	private String toString(Object[] state, int index){
		if (state != null && state[index] != null)
			return state[index].toString();
		return null;
	}
	
	  /**
	   * Example: isEqual("x", null) returns "x".equals(null), which is false; isEqual(null, null)
	   * returns true.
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
     * Each record gets its own session and transaction, committed after save; the session is
     * closed even when save throws.
     */
    public void logToDB(AuditLog auditLog) throws CallbackException {	
    	// Declared outside the try so the finally block can see it; if openSession throws, it
    	// stays null and closing is skipped.
    	Session session =null;
		try {
			session = sessionFactory.openSession();
			Transaction tx = session.beginTransaction();
			session.save(auditLog);
			tx.commit();
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}

    }
    
    public void logToFile(AuditLog auditLog) throws CallbackException {
    	log.debug(auditLog);
    }
    
    /**
     * Same rule as AuditLogInterceptor: the principal's username or its toString, with no
     * authentication, or a null or empty name, becoming "anonymous".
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
    
    public static void main(String[] s){
    }

}
