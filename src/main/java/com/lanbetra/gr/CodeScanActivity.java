/*
 * Starts an external barcode scan as soon as it is created and, when a code comes back, looks it
 * up as a sku among the stored products. A match opens AvailableActivity with the product, and no
 * match shows a toast. The activity has no screen of its own, so every outcome ends in finish.
 */
package com.lanbetra.gr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.lanbetra.gr.products.AvailableActivity;
import com.lanbetra.gr.products.models.ProductsModels;

/**
 * Asks a barcode scanner app for a code and shows the availability of the stored product whose
 * sku it is.
 */
public class CodeScanActivity extends Activity {

    /**
     * Request code that onActivityResult checks, so only this scan's own result is handled.
     */
    private static final int SCAN_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancelled scan or a reply without a code skips the lookup and
        // only finishes.
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null && data.hasExtra("SCAN_RESULT")) {
            // executeSingle gives the first row whose sku equals the code, or null when none does.
            ProductsModels product = new Select().from(ProductsModels.class)
                    .where("sku = ?", data.getStringExtra("SCAN_RESULT")).executeSingle();
            if (product != null) {
                Intent intent = new Intent(this, AvailableActivity.class);
                intent.putExtra("product", product);
                intent.putExtra("calling_activity", "CodeScan");
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.not_available_product, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
