/*
 * Shows a static payment details layout, opened from the payment screen's see-more link. Its back
 * button returns with a reverse slide and fade transition.
 */
package com.pelsavik.easystudy.navigation.billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.easystudy.R;

public class PaymentDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);

        findViewById(R.id.payment_details_back_btn).setOnClickListener(view -> {
            onBackPressed();
            overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
        });
    }
}
