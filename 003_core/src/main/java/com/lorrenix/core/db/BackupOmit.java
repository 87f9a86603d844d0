package com.lorrenix.core.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property that is left out when the state of an object is collected.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({ElementType.METHOD,ElementType.FIELD})
@Documented
public @interface BackupOmit {

}
