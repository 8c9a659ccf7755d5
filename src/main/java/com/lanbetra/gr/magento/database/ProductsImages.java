/*
 * Maps product image rows, each a product id and an image path, to the "product_images" table
 * through ActiveAndroid.
 */
package com.lanbetra.gr.magento.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "product_images")
public class ProductsImages extends Model {
    @Column(name = "product_id")
    public int productID;
    @Column(name = "image_path")
    public String imagePath;

    /**
     * Uses no instance fields; it returns every image row whose product_id equals the argument.
     */
    public List<ProductsImages> getImagesForProduct(int productId) {
        From from = new Select().from(ProductsImages.class);
        from.where("product_id = " + productId);
        return from.execute();
    }

}
