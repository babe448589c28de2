/*
 * Modal dialog that lists subscription plans as radio buttons and hands the picked plan to a
 * listener. The caller sets the plan list and listener before showing it, because onCreate builds
 * one button per plan from whatever list is set at that moment. Each button's tag stores its list
 * index, which the subscribe button maps back to the plan. Cancel only dismisses, while subscribe
 * always notifies the listener, passing null when nothing is checked, and then dismisses.
 */
package com.peldemex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldemex.R;
import com.inspeero.android.iab.v3.SkuDetails;

import java.util.List;

public class SubscriptionDialog extends Dialog {

    /**
     * Stays null when no plan list was set, which getSelectedSkuDetails treats as no selection.
     */
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private List<SkuDetails> skuDetailsList;
    private Listener listener;

    public SubscriptionDialog(Context context) {
        super(context);
    }

    public void setSkuDetailsList(List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_subscription_dialog);
        // This full-screen size is replaced below: on a 1080 px wide display the dialog ends up
        // 918 px wide with content height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        if (getWindow() != null) {
            getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * .85), WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // With no list set, no buttons are built and radioGroup stays null.
        if (skuDetailsList != null)
            createSubscriptionRadioButtons(skuDetailsList.size());

        // Back press and outside taps do not close the dialog, so only the two buttons dismiss it.
        setCancelable(false);
        findViewById(R.id.btn_cancel).setOnClickListener(view -> dismiss());

        findViewById(R.id.btn_subscribe).setOnClickListener(view -> {
            if (listener != null)
                listener.onPlanSelected(getSelectedSkuDetails());
            dismiss();
        });
    }

    /**
     * Returns the plan behind the checked button, or null when no group exists or nothing is
     * checked.
     */
    private SkuDetails getSelectedSkuDetails() {
        if (radioGroup == null)
            return null;
        radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
        // nothing checked
        if (radioButton == null)
            return null;
        // The tag is the Integer index set when the button was created, so it indexes
        // skuDetailsList directly.
        int index = (int) radioButton.getTag();
        if (index != -1 && skuDetailsList != null)
            return skuDetailsList.get(index);
        return null;
    }

    private RadioGroup createSubscriptionRadioButtons(int count) {

        radioGroup = findViewById(R.id.rg_sub);
        // Clears buttons from any earlier build so each plan appears once.
        radioGroup.removeAllViews();

        for (int i = 0; i < count; i++) {
            SkuDetails skuDetails = this.skuDetailsList.get(i);
            RadioButton rbn = new RadioButton(getContext());
            // Tag 0 maps to the first plan, 1 to the second, and so on.
            rbn.setTag(i);
            rbn.setText(skuDetails.title + "    " + skuDetails.priceText);
            radioGroup.addView(rbn);
        }
        return radioGroup;
    }

    public interface Listener {
        void onPlanSelected(SkuDetails skuDetails);
    }
}
