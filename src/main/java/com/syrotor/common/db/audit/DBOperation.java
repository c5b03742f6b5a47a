/*
 * Lists database operation kinds; audit log actions store their name().
 */
package com.syrotor.common.db.audit;

public enum DBOperation {
	RETREIVE,
	CREATE,
	UPDATE,
	DELETE
}
