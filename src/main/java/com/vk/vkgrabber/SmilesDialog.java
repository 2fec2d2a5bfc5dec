package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.api.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Dialog listing smile images by category. The context must be a PostCreate activity, because of
 * the cast on click.
 */
public final class SmilesDialog extends AlertDialog {
    public static String SMILE_DIR = "smiles";

    private String[]        categoryDirs = {"emotions", "body_parts", "gestures", "cats", "faces"};
    /**
     * Each label pairs with the directory at the same index, so both arrays must stay the same
     * length.
     */
    private String[]        categoryNames = {"Эмоции", "Части тела", "Жесты", "Кошки", "Мордочки"};

    private Context         context;

    public LinearLayout     smilesContainer;

    public SmilesDialog(Context context) {
        super(context);
        this.context = context;

        View attachDialogView = ((Activity) this.context).
                getLayoutInflater().
                inflate(R.layout.dialog_smiles, null);

        if (getWindow() != null) {
            // requestFeature must come before setView and show.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        this.setView(attachDialogView);

        smilesContainer = (LinearLayout) attachDialogView.findViewById(R.id.ll_dialogSmiles);

        loadSmiles();
    }

    private void loadSmiles() {
        float density = context.getResources().getDisplayMetrics().density;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenMin = Math.min(screenWidth, screenHeight);

        // The row width in dp is 80% of the shorter screen side. For example, 1080px at density 3
        // gives 288dp, which fits 8 icons of 35dp.
        int pixelsInRow = (int)((0.8 * screenMin) / density);
        // Becomes 0 on very narrow screens, and the modulo below would then throw.
        int smilesInRow = pixelsInRow / 35;
        
        for (int d = 0; d < categoryDirs.length; d++) {
            String dirName = categoryDirs[d];

            View smWrap = View.inflate(context, R.layout.dialog_smiles_separator, null);
            TextView smName = (TextView) smWrap.findViewById(R.id.tv_smileSeparatorName);
            smName.setText(categoryNames[d]);
            
            LinearLayout ll = new LinearLayout(context);
            ll.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            
            smilesContainer.addView(smWrap);

            AssetManager assetManager = context.getAssets();

            try {
                // Assets are read from "smilies/", not from SMILE_DIR.
                String[] smiles = assetManager.list("smilies/" + dirName);
                LinearLayout icobar = new LinearLayout(context);
                // This first bar stays empty, because s=0 starts a new bar straight away.
                ll.addView(icobar);
                for (int s = 0; s < smiles.length; s++) {
                    String smileName = smiles[s];

                    if ((s % smilesInRow) == 0) {
                        icobar = new LinearLayout(context);
                        ll.addView(icobar);
                    }

                    InputStream smile = assetManager.open("smilies/" + dirName + '/' + smileName);
                    Bitmap smileBitmap = BitmapFactory.decodeStream(smile);

                    ImageView smileView = new ImageView(context);
                    smileView.setLayoutParams(new LinearLayout.LayoutParams(
                            (int)(35 * density),
                            (int)(35 * density)
                    ));
                    smileView.setPadding(
                            (int)(3 * density),
                            (int)(3 * density),
                            (int)(3 * density),
                            (int)(3 * density)
                    );
                    smileView.setBackgroundResource(R.drawable.selector_click_light_grey);
                    smileView.setImageBitmap(smileBitmap);
                    // The tag is the file name without its extension, used as the smile code.
                    // replaceAll treats "." as any character.
                    smileView.setTag(smileName.replaceAll(".png", ""));
                    smileView.setOnClickListener(((PostCreate) context).itemClickListener);

                    icobar.addView(smileView);
                }
            } catch (IOException e) {
                // A failed category is logged, and its container is still added.
                ErrorLogger.logError(ErrorLogger.tagSs, e.toString(), "");
            }

            smilesContainer.addView(ll);
        }
    }
}
