/*
 * Plain stand-in for com.joanzapata:android-pdfview's PDFView (a PDF renderer, not served here): load() opens
 * the named asset and fails loudly when it is missing; the pages are not rendered, the view shows the name.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String fLoadedAsset;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fLoadedAsset != null) {
            canvas.drawText(fLoadedAsset, 0, -fPaint.ascent(), fPaint);
        }
    }

    public class Configurator {
        private final String fAssetName;

        private Configurator(String assetName) {
            fAssetName = assetName;
        }

        /**
         * These setters ignore their arguments, where the library applies them when loading.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            try {
                // This only checks that the asset opens; nothing is parsed, so a non-PDF asset
                // still loads.
                InputStream stream = getContext().getAssets().open(fAssetName);
                stream.close();
            } catch (IOException e) {
                throw new IllegalStateException("PDF asset not found: " + fAssetName, e);
            }
            fLoadedAsset = fAssetName;
            invalidate();
        }
    }
}
