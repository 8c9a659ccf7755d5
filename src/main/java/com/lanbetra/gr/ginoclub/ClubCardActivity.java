/*
 * Displays the user's club card from values kept in UserPreferences: the card number as an EAN-8
 * barcode drawn into an ImageView, plus the number, issue date and cash-back balance as text. When
 * no card number is stored, onCreate shows a dialog and returns early. The dialog's OK button
 * opens GinoClubData, and a successful save there stores the number this screen later reads.
 */
package com.lanbetra.gr.ginoclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN8Writer;
import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.synerise.helpers.GraphicsHelpers;
import com.lanbetra.synerise.user.data.UserPreferences;
import com.lanbetra.synerise.widgets.SyneriseTextView;

public class ClubCardActivity extends Activity {

    @Override
    public void onStart(){
        super.onStart();
        GAHelpers.startActivity(this, "Karta klubu");
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_card_activity);

        UserPreferences pref = new UserPreferences(this);

        String numberCard = pref.getUserString(GinoClubFunction.CARD_NUMBER, "");
        // Trimming makes a whitespace-only number count as missing. The return skips the barcode
        // and text setup, so the layout behind the dialog keeps its default contents.
        if ( numberCard.trim().equals("") ) {
            String  message = "W celu otrzymania karty klubu wypełnij swoje dane",
                    title = "Brak karty";

            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(message);
            alertDialog.setTitle(title);
            alertDialog.setPositiveButton("ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The form is started before this activity finishes, so Back from the
                            // form does not return to an empty card screen.
                            Intent intent = new Intent( ClubCardActivity.this, GinoClubData.class);
                            ClubCardActivity.this.startActivity(intent);
                            dialog.dismiss();
                            ClubCardActivity.this.finish();
                        }
                    });

            alertDialog.create().show();
            return;
        }

        EAN8Writer writer = new EAN8Writer();
        try {
            // Encoding at the same pixel size as the bitmap below lets the loop index the matrix
            // with the bitmap's own width and height. Input the writer cannot encode as EAN-8
            // throws, and the catch below handles it.
            BitMatrix m = writer.encode(numberCard, BarcodeFormat.EAN_8, GraphicsHelpers.dpToPx( 300, this ), GraphicsHelpers.dpToPx( 120, this ));

            Bitmap bit = Bitmap.createBitmap(GraphicsHelpers.dpToPx( 300, this ), GraphicsHelpers.dpToPx( 120, this ), Bitmap.Config.ARGB_8888);
            for ( int i = 0 ; i < bit.getWidth() ; i++ ) {
                for ( int j = 0 ; j < bit.getHeight() ; j++ ) {
                    // Set bits (the bars) are drawn opaque black and unset bits (spaces and quiet
                    // zone) fully transparent, so the light background behind the ImageView shows.
                    if ( m.get( i , j ) ) {
                        bit.setPixel(i, j, Color.BLACK);
                    }
                    else {
                        bit.setPixel(i, j, Color.argb( 0 , 255, 255, 255 ));
                    }
                }
            }

            ((ImageView)findViewById(R.id.card_barcode)).setImageBitmap(bit);
        } catch (WriterException | IllegalArgumentException e) {
            // On failure the ImageView keeps whatever the layout gave it, but the three text views
            // below are still filled.
            e.printStackTrace();
        }

        ((SyneriseTextView)findViewById(R.id.number_card)).setText(numberCard);
        ((SyneriseTextView)findViewById(R.id.date)).setText( pref.getUserString(GinoClubFunction.ISSUE_DATE, ""));
        ((SyneriseTextView)findViewById(R.id.sald)).setText( pref.getUserString(GinoClubFunction.CASH_BACK_VALUE, "0.00") + " zł" );
    }

}
