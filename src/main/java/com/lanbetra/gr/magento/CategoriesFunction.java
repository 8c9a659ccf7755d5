/*
 * Empty class with no fields or methods.
 */
package com.lanbetra.gr.magento;

public class CategoriesFunction {
}
