/*
 * Shows up to four subscription plans sold through the Google Play In-app Billing service and
 * reacts to the purchase result. onStart binds to the billing service through a
 * BillingServiceConnection, and onDestroy unbinds when the bound flag is set. showSubscriptions is
 * a static helper that receives the activity and a list of plan maps, fills the matching plan
 * views and attaches a BuyClickListener to each plan. onActivityResult shows a confirmation dialog
 * when a purchase with request code 1234 succeeds, while isProFlagSet reads a flag from a file on
 * external storage.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ProBuy extends Activity
{

    /**
     * Not assigned anywhere in this class.
     */
    com.android.vending.billing.IInAppBillingService billingHelper;
    /**
     * Set to true in onStart before bindService is called, whether or not binding succeeds;
     * onDestroy uses it to decide whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * One connection object is used for both bindService and unbindService, which must receive the
     * same instance.
     */
    private ServiceConnection billingConnection = new BillingServiceConnection(this);

    /**
     * Keys of each plan map read by showSubscriptions.
     */
    public static String subsIdKey = "subsId";
    public static String subsPeriodKey = "subsPeriod";
    public static String subsTitleKey = "subsTitle";
    public static String subsPriceKey = "subsPrice";

    /**
     * Keys for purchase maps; none of them is read in this class.
     */
    public static String purchaseOrderIdKey = "purchaseOrderId";
    public static String purchaseProductIdKey = "purchaseProductId";
    public static String purchaseTimeKey = "purchaseTime";
    public static String purchaseAccountIdKey = "purchaseAccountId";

    /**
     * Four groups of views for plan slots 0 to 3, ordered 1 month, 3 months, 6 months and 1 year;
     * showSubscriptions writes them directly through the activity reference.
     */
    TextView plan0TitleView;
    TextView plan0PriceView;
    TextView plan0SavingView;
    TextView plan0ButtonView;

    TextView plan1TitleView;
    TextView plan1PriceView;
    TextView plan1SavingView;
    TextView plan1ButtonView;

    TextView plan2TitleView;
    TextView plan2PriceView;
    TextView plan2SavingView;
    TextView plan2ButtonView;

    TextView plan3TitleView;
    TextView plan3PriceView;
    TextView plan3SavingView;
    TextView plan3ButtonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_buy);

        plan0TitleView = findViewById(R.id.tv_proBuyIndex0Title);
        plan0PriceView = findViewById(R.id.tv_proBuyIndex0Price);
        plan0SavingView = findViewById(R.id.tv_proBuyIndex0Saving);
        plan0ButtonView = findViewById(R.id.tv_proBuyIndex0);
        plan1TitleView = findViewById(R.id.tv_proBuyIndex1Title);
        plan1PriceView = findViewById(R.id.tv_proBuyIndex1Price);
        plan1SavingView = findViewById(R.id.tv_proBuyIndex1Saving);
        plan1ButtonView = findViewById(R.id.tv_proBuyIndex1);
        plan2TitleView = findViewById(R.id.tv_proBuyIndex2Title);
        plan2PriceView = findViewById(R.id.tv_proBuyIndex2Price);
        plan2SavingView = findViewById(R.id.tv_proBuyIndex2Saving);
        plan2ButtonView = findViewById(R.id.tv_proBuyIndex2);
        plan3TitleView = findViewById(R.id.tv_proBuyIndex3Title);
        plan3PriceView = findViewById(R.id.tv_proBuyIndex3Price);
        plan3SavingView = findViewById(R.id.tv_proBuyIndex3Saving);
        plan3ButtonView = findViewById(R.id.tv_proBuyIndex3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingConnection != null)
            if (serviceBound)
                unbindService(billingConnection);
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceBound = true;
        // Setting the package makes the intent explicit, which bindService requires.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1234 is handled and all other results are ignored; data is read
        // without a null check, so a result with no Intent would throw.
        if (requestCode == 1234) {
            // RESPONSE_CODE 0 is the billing service's OK result; -1 is the fallback when the
            // extra is absent, so it never counts as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            if (responseCode == 0) { // received PRO
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                View receivedProView = View.inflate(this, R.layout.dialog_received_pro, null);
                final AlertDialog receivedProDialog = new AlertDialog.Builder(this).create();
                receivedProDialog.setView(receivedProView);
                View okView = receivedProView.findViewById(R.id.tv_dialogReceivedPro);
                // Tapping the OK view dismisses the dialog.
                okView.setOnClickListener(new DismissDialogListener(receivedProDialog));
                receivedProDialog.show();

            }
        }
    }

    // fills the subscription plans by their period (1, 3, 6 months, 1 year)
    static void showSubscriptions(ProBuy buy, ArrayList subscriptions) {
        // Savings label per slot: the localized prefix plus a fixed percentage, from 0% for
        // monthly up to 50% for yearly.
        String[] savings = {buy.getResources().getString(R.string.tv_proBuySaving) + " 0%",
                buy.getResources().getString(R.string.tv_proBuySaving) + " 15%",
                buy.getResources().getString(R.string.tv_proBuySaving) + " 30%",
                buy.getResources().getString(R.string.tv_proBuySaving) + " 50%"};

        for (int i = 0; i < subscriptions.size(); i++) {
            String period = (String) ((HashMap) subscriptions.get(i)).get(subsPeriodKey);
            TextView buyView;
            // The period is an ISO 8601 duration, and P1M, P3M, P6M and P1Y select slots 0 to 3. A
            // plan with any other period is skipped by continue and gets no listener, a second
            // plan with the same period overwrites the first one's texts and listener, and a null
            // period throws NullPointerException in the switch.
            switch (period) {
                case "P1M":
                    buy.plan0TitleView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsTitleKey));
                    buy.plan0PriceView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsPriceKey));
                    buy.plan0SavingView.setText(savings[0]);
                    buy.plan0ButtonView.setVisibility(View.VISIBLE);
                    buyView = buy.plan0ButtonView;
                    break;
                case "P3M":
                    buy.plan1TitleView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsTitleKey));
                    buy.plan1PriceView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsPriceKey));
                    buy.plan1SavingView.setText(savings[1]);
                    buy.plan1ButtonView.setVisibility(View.VISIBLE);
                    buyView = buy.plan1ButtonView;
                    break;
                case "P6M":
                    buy.plan2TitleView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsTitleKey));
                    buy.plan2PriceView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsPriceKey));
                    buy.plan2SavingView.setText(savings[2]);
                    buy.plan2ButtonView.setVisibility(View.VISIBLE);
                    buyView = buy.plan2ButtonView;
                    break;
                case "P1Y":
                    buy.plan3TitleView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsTitleKey));
                    buy.plan3PriceView.setText((CharSequence) ((HashMap) subscriptions.get(i)).get(subsPriceKey));
                    buy.plan3SavingView.setText(savings[3]);
                    buy.plan3ButtonView.setVisibility(View.VISIBLE);
                    buyView = buy.plan3ButtonView;
                    break;
                default:
                    continue;
            }
            // The listener carries this plan's product id, read under subsIdKey.
            buyView.setOnClickListener(new BuyClickListener(buy, (String) ((HashMap) subscriptions.get(i)).get(subsIdKey)));
        }
    }

    /**
     * Returns true only when the file exists and its first line is exactly "0". A missing file
     * returns false, and so does any exception, including the NullPointerException an empty file
     * causes when readLine returns null.
     */
    static boolean isProFlagSet()
    {
        InputStreamReader in = null;
        BufferedReader reader = null;

        try
        {
            File cca = new File(Environment.getExternalStorageDirectory() + "/Android/system/cca");
            if(cca.exists())
            {
                FileInputStream is = new FileInputStream(cca);
                in = new InputStreamReader(is, "UTF-8");
                reader = new BufferedReader(in);
                String proFlag = reader.readLine();
                boolean isProSet = proFlag.equals("0");
                return isProSet;
            }
            else
            {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        finally

        {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and
            // FileInputStream; errors on close are ignored.
            if(reader != null)
            {
                try
                {
                    reader.close();

                } catch (IOException e)
                {
                }
            }
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
