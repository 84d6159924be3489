/*
 * Hosts one detail fragment and picks which one from Util.isSource and the extras of the starting
 * intent. Receipt and payment sources get a ReceiptFragment, and sales and sales-order sources get
 * a SalesFragment. Each is built from intent extras when the marker extra is present, and from its
 * no-argument factory otherwise. The activity also receives date-change and amount-recalculation
 * callbacks and passes them on to whichever fragment is held in frag.
 */
package com.altevik.tallyviewer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.altevik.tallyviewer.utility.Communicator;
import com.altevik.tallyviewer.utility.Util;

import java.util.ArrayList;

public class FragmentDetailActivity extends AppCompatActivity  implements Util.DateCallback, Communicator {

    /**
     * The fragment currently shown in R.id.fragment_container; both callbacks dispatch through it.
     */
    Fragment frag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // Runs only on first creation. On recreation the fragment manager restores the fragment
        // itself, and frag is looked up there.
        if(savedInstanceState == null){
            // For receipt or payment sources this block always leaves frag non-null, because an
            // absent "narration" extra falls back to an empty ReceiptFragment.
            if(Util.isSource(Util.SOURCE_RECEIPT) || Util.isSource(Util.SOURCE_PAYMENT)){
                if(getIntent().hasExtra("narration")){
                        // Any missing string extra becomes "" through the default argument of
                        // getString, so only the particularNamelist cast can carry null.
                        frag = ReceiptFragment.newInstance(
                                getIntent().getExtras().getString("voucherNumber", ""),
                                getIntent().getExtras().getString("voucherType", ""),
                                getIntent().getExtras().getString("accountName", ""),
                                (ArrayList)getIntent().getSerializableExtra("particularNamelist"),
                                getIntent().getExtras().getString("narration", ""),
                                getIntent().getExtras().getString("masterId", ""));

                        Log.d("svision", "Particular Name list : " + getIntent().getSerializableExtra("particularNamelist"));
                }

                if(frag == null)
                    frag = ReceiptFragment.newInstance();
            }


            if((Util.isSource(Util.SOURCE_SALES) || Util.isSource(Util.SOURCE_SALES_ORDER))){

                // The "godown" extra selects the populated SalesFragment; without it, frag stays
                // as it was and the fallback below applies.
                if(getIntent().hasExtra("godown")){

                    frag = SalesFragment.newInstance(
                            getIntent().getExtras().getString("voucherNumber", ""),
                            getIntent().getExtras().getString("voucherType", ""),
                            getIntent().getExtras().getString("accountName", ""),
                            getIntent().getExtras().getString("godown", ""),
                            (ArrayList)getIntent().getSerializableExtra("stockItemList"),
                            (ArrayList)getIntent().getSerializableExtra("ledgerItemList"),
                            getIntent().getExtras().getString("masterId", ""));
                    Log.d("svision", "Particular Name list :" + getIntent().getSerializableExtra("stockItemList"));
                }


            }



            // Reached with frag null for a sales source that has no "godown" extra and for any
            // source not tested above, so those all show an empty SalesFragment.
            if(frag == null)
                frag = SalesFragment.newInstance();

            // replace() removes whatever is already in the container before adding frag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, frag)
                    .commit();
        } else {
            frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void changeDisplayedDates(String formattedDate) {
        // frag can be null if the container held nothing after recreation; instanceof is then
        // false and the date is silently dropped.
        if(frag instanceof Util.DateCallback){
            ((Util.DateCallback)frag).changeDisplayedDates(formattedDate);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void calculateAmount() {
        if(frag instanceof Communicator){
            ((Communicator)frag).calculateAmount();
        }
    }
}
