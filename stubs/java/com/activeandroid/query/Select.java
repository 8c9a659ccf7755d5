/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: written for this project from
 * its callers. Starts a query of a model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
