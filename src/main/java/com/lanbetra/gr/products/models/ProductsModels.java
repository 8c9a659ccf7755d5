/*
 * Maps rows of the ActiveAndroid table fav_products, one per product, and offers two static
 * lookups over it. Rows whose is_fav is 1 form the favourites list that getFavs returns. Being
 * Serializable lets such lists travel in Intent extras.
 */
package com.lanbetra.gr.products.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "fav_products")
public class ProductsModels extends Model implements Serializable {
    @Column(name = "entity_id")
    public int id;
    @Column(name = "sku")
    public String sku;
    @Column(name = "name")
    public String name;
    @Column(name = "regular_price_with_tax")
    public double regularPriceWithTax;
    @Column (name = "regular_price_without_tax")
    public double regularPriceWithoutTax;
    @Column(name = "final_price_with_tax")
    public double finalPriceWithTax;
    @Column(name = "final_price_without_tax")
    public double finalPriceWithoutTax;
    @Column(name = "image_url")
    public String imageUrl;
    /**
     * A new model starts at 0, which is not a favourite; only the value 1 is picked up by getFavs.
     */
    @Column(name = "is_fav")
    public int isFav = 0;
    @Column(name = "category_id")
    public int categoryID;

    @Column(name = "heel_height_cm")
    public String heelHeightCm;
    @Column(name = "skin")
    public String skin;
    @Column(name = "line")
    public String line;
    @Column(name = "color")
    public String color;
    @Column(name = "type")
    public String type;


    /**
     * Looks a product up by its entity_id column, not by the ActiveAndroid row id, and returns a
     * single match.
     */
    public static ProductsModels getEntity(int entityID){
        From fr = new Select().from(ProductsModels.class);
        fr.where("entity_id = "+entityID);
        return fr.executeSingle();
    }
    public static List<ProductsModels> getFavs(){
        From fr = new Select().from(ProductsModels.class);
        // Any is_fav value other than 1 is excluded, and no ordering is set on the query.
        fr.where("is_fav = 1");
        return fr.execute();
    }
}
