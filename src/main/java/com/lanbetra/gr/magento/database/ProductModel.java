package com.lanbetra.gr.magento.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;

@Table(name = "products")
public class ProductModel extends Model {
    @Column(name = "product_id")
    public int productID;
    @Column(name = "description")
    public String description;
    @Column(name = "name")
    public String name;
    @Column(name = "price")
    public double price;
    @Column(name = "update_date")
    public long updateDate;
    @Column(name = "sku")
    public String sku;
    /**
     * The column name is spelled as stored; changing it points the field at a different column.
     */
    @Column(name = "short_desription")
    public String shortDescription;

    /**
     * Instance method using no instance fields; joins the link table on the product id and filters
     * on its category_id. The cast relies on execute returning an ArrayList.
     */
    public ArrayList<ProductModel> getProductsInCategory(int categoryId) {
        From from = new Select().from(ProductModel.class);
        from.leftJoin(ProductsToCategory.class);
        from.where("products.product_id = products_to_category.product_id AND category_id = ?", categoryId);
        return (ArrayList<ProductModel>) from.execute();
    }
}
