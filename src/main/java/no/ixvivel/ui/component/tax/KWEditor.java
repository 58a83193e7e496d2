/*
 * Shows a dialog with two linked fields, power in KW and in HK, where editing either field
 * rewrites the other through CONVERT_CONSTANT. On OK, the chosen KW is stored in tax.currentKw and
 * written into the car JSON as a "KW (HK)" label. The normal tax is then requested again through
 * Normal.buildNormalTax, which reads the number before the first space of that label. The created
 * dialog is kept in a field so the cancel handler can dismiss it.
 */
package no.ixvivel.ui.component.tax;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import no.ixvivel.R;

import org.json.JSONException;
import org.json.JSONObject;

public class KWEditor {

    /**
     * Holds the dialog built by the latest showKwEditor call; the cancel listener dismisses this
     * one.
     */
    private AlertDialog alertDialog;
    /**
     * Multiplying KW by this factor and rounding gives HK, and dividing HK by it and rounding
     * gives KW; for example, 100 KW gives 135.96, rounded to 136 HK.
     */
    private static final double CONVERT_CONSTANT = 1.35962162;


    /**
     * Shows a dialog for editing the power in KW, kept in sync with the HK value.
     * @param kw
     * @param mainView
     * @param tax
     * @param auto
     * @param activeDetailsTab
     * @param active_lang
     */
    public void showKwEditor(final int kw, final View mainView, final AbstractTax tax, final JSONObject auto, final String activeDetailsTab, final String active_lang){
        LayoutInflater inflater = (LayoutInflater) mainView.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.kw_editor, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mainView.getContext());
        builder.setPositiveButton(mainView.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // an empty field keeps the power that the dialog opened with
                String kwText = ((EditText)view.findViewById(R.id.kw_editor_kw_edit)).getText().toString();
                // Non-empty text is parsed with Integer.valueOf, so it must be a whole number that
                // fits in an int.
                tax.currentKw = kwText.isEmpty() ? kw : Integer.valueOf(kwText);
                try {
                    // Overwrites the car's "kw" with a label such as "100 KW (136 HK)"; Normal
                    // later sends only the part before the first space.
                    auto.put("kw", formatKW(tax.currentKw));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A fresh Normal rebuilds the tax view from the updated car JSON.
                new Normal().buildNormalTax(mainView, auto, activeDetailsTab, active_lang);
            }

        });
        builder.setNegativeButton(view.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
            }
        });


        // Each field gets its starting value before its own watcher is attached, so filling the
        // two fields here does not start the syncing.
        EditText editKw = (EditText) view.findViewById(R.id.kw_editor_kw_edit);
        editKw.setText(String.valueOf(kw));
        editKw.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence kw, int arg1, int arg2, int arg3) {
                // An emptied field counts as 0, so clearing KW sets HK to 0.
                if(kw == null || kw.toString().isEmpty()) {
                    kw = "0";
                }
                EditText hk = (EditText) view.findViewById(R.id.kw_editor_hk_edit);
                String currentHk = hk.getText().toString();
                String newHk = getHk(Integer.valueOf(kw.toString())) + "";
                // an HK that already gives this KW stays as the user typed it
                if(currentHk.isEmpty() || getKw(Integer.valueOf(currentHk)) != Integer.valueOf(kw.toString())) {
                    hk.setText(newHk);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        EditText editHk = (EditText) view.findViewById(R.id.kw_editor_hk_edit);
        editHk.setText(String.valueOf(getHk(kw)));
        editHk.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence hk, int arg1, int arg2, int arg3) {
                // An emptied HK field counts as 0, which sets KW to 0.
                if(hk == null || hk.toString().isEmpty()) {
                    hk = "0";
                }
                EditText kw = (EditText) view.findViewById(R.id.kw_editor_kw_edit);
                String currentKw = kw.getText().toString();
                String newkw = getKw(Integer.valueOf(hk.toString())) + "";
                // Only a changed value is written, and writing it fires the KW watcher above,
                // which keeps this HK when it already maps to the new KW.
                if(!newkw.equals(currentKw)) {
                    kw.setText(newkw);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        alertDialog = builder.create();
        alertDialog.setTitle(view.getResources().getString(R.string.kw_editor_header));
        alertDialog.setView(view);
        if(!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Converts KW to HK.
     * @param kw
     * @return
     */
    private long getHk(int kw){
        return Math.round(kw * CONVERT_CONSTANT);
    }

    /**
     * Converts HK to KW.
     * @param hk
     * @return
     */
    private long getKw(int hk){
        // For example, 136 HK gives round(100.03) = 100 KW.
        return Math.round(hk / CONVERT_CONSTANT);
    }


    /**
     * Formats the power as "KW (HK)".
     * @param kw
     * @return
     */
    private String formatKW(int kw) {
        // Uses the rounded HK, so an input of 100 yields "100 KW (136 HK)".
        String ps = getHk(kw) + "";
        StringBuilder builder = new StringBuilder();
        builder.append(kw).append(" ").append("KW").append(" (").append(ps).append(" ").append("HK").append(")");
        return builder.toString();
    }

}
