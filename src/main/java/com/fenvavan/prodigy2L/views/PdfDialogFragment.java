/*
 * Shows a PDF from the app's assets in a frameless dialog with a title and a close button.
 * newInstance stores the given bundle as arguments, and onCreateView reads the asset name and
 * title from it under PDF_NAME_KEY and PDF_TITLE_KEY, inflates the layout and loads the PDF.
 * Window styling is spread over later lifecycle steps: onViewCreated removes the title and
 * background, onStart dims what lies behind, and onResume sizes the window from the screen width.
 */
package com.fenvavan.prodigy2L.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.fenvavan.prodigy2L.BaseDialogFragment;
import com.fenvavan.prodigy2L.R;

public class PdfDialogFragment extends BaseDialogFragment
{
    private static final String LOG_TAG = "PdfDialogFragment";

    public static PdfDialogFragment newInstance(Bundle args)
    {
        PdfDialogFragment fragment = new PdfDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Width is 90% of the screen width and height is 1.29 times that width; a 1080 px wide screen
     * gives 972 by 1253 px.
     */
    private static final float WIDTH_SCALE = 0.90f;
    private static final float HEIGHT_SCALE = 1.29f;

    public static final String PDF_NAME_KEY = "PDF_NAME";
    public static final String PDF_TITLE_KEY = "PDF_TITLE";

    private ImageButton fCloseButton;
    private TextView fTitleView;
    private PDFView fPdfView;
    private String fPdfName;
    private String fPdfTitle;

    private View fPdfViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // the style applies to the dialog, so it is set before the dialog is created
        setStyle(STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle b = getArguments();

        // Missing keys fall back to empty strings, but the bundle itself must be non-null, which
        // newInstance provides when it is given one.
        fPdfName = b.getString(PDF_NAME_KEY, "");
        fPdfTitle = b.getString(PDF_TITLE_KEY, "");

        fPdfViewContainer = (LinearLayout) inflater.inflate(R.layout.fragment_pdf, container);

        fTitleView = (TextView) fPdfViewContainer.findViewById(R.id.title_view);
        fCloseButton = (ImageButton) fPdfViewContainer.findViewById(R.id.close_button);
        fPdfView = (PDFView) fPdfViewContainer.findViewById(R.id.pdfview);

        // Has to follow the three lookups, since initializeView uses all three views.
        initializeView();

        // Centers the dialog and stops taps outside it from closing it, leaving the close button
        // to dismiss it.
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
        getDialog().setCanceledOnTouchOutside(false);

        return fPdfViewContainer;
    }

    protected void initializeView()
    {
        fTitleView.setText(this.fPdfTitle);
        fCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().dismiss();
            }
        });

        // Loads the asset by its name with swipe paging on and the minimap off.
        fPdfView.fromAsset(this.fPdfName)
                .defaultPage(1)
                .showMinimap(false)
                .enableSwipe(true)
                .load();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so the changed attributes apply to the
        // visible window.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 0.9 dims the content behind the dialog almost fully.
        params.dimAmount = 0.9f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Metrics are read again on every resume, so the size follows the current display.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;

        // Height follows the scaled width so the dialog keeps a page-like aspect ratio
        int dialogWidth = (int) (displayWidth * WIDTH_SCALE);
        // Casting truncates: 972 times 1.29 is about 1253.88, giving a height of 1253 px.
        getDialog().getWindow().setLayout(dialogWidth, (int) (dialogWidth * HEIGHT_SCALE));
    }
}
