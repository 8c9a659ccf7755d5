/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: written for this project from
 * its callers. Names the column a model field is stored in.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; in ActiveAndroid it defaults to empty and the field name is used.
     */
    String name();
}
