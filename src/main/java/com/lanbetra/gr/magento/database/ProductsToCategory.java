/*
 * Link table pairing category ids with product ids; ProductModel joins it to list the products in
 * one category.
 */
package com.lanbetra.gr.magento.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "products_to_category")
public class ProductsToCategory extends Model {
    @Column(name = "category_id")
    int categoryID;
    @Column(name = "product_id")
    int productID;
}
