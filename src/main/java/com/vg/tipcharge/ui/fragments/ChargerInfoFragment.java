/*
 * Shows the details of one charging point inside a MarkerActivity and refreshes them every five
 * minutes. setIds supplies the type and id. onActivityCreated binds views from the activity
 * layout, then either replays the result of a finished retained task or starts loadChargerInfo.
 * ChInfoLoadTask does a full fetch first and only a status update once loaded is set, hands its
 * result to showChargerInfo, then posts refreshRunnable through handler, which calls
 * loadChargerInfo again. The fields read by the task (chargerType, chargerId, loaded, chargerInfo)
 * are package-private for that reason, and they survive activity recreation because the instance
 * is retained.
 */
package com.vg.tipcharge.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.ChInfo;
import com.vg.tipcharge.io.ChInfo.PlugInfo;
import com.vg.tipcharge.io.OwnerInfo;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.ui.MarkerActivity;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.RoundedImageView;
import com.vg.tipcharge.ui.helpers.BitmapUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Also the click listener for the owner website buttons built in showOwners.
 */
public final class ChargerInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Tâche asynchrone chargée du rafraîchissement des données
     */
    private ChInfoLoadTask loadTask;

    /**
     * Identifiant entier de la borne
     */
    int chargerId = -1;

    /**
     * Type de données demandées
     */
    int chargerType = 0;
    
    /**
     * État de rafraîchissement des données
     */
    boolean loaded = false;
    
    /**
     * Informations de la borne affichées dans le fragment
     */
    ChInfo chargerInfo = null;
    
    /**
     * Référence vers l'activité contenant le fragment
     */
    private MarkerActivity markerActivity;
    
    /**
     * Divers éléments graphiques contenus dans le fragment
     */
    private TextView titleText;
    private TextView addressText;
    private TextView statusText;
    private TextView positionText;
    private TextView priceText;
    private TextView paymentText;
    private TextView ownersUnknownText;
    private RoundedImageView chargerImage;
    private ImageView divider;
    /**
     * ChInfoLoadTask shows child 1 before it fetches, and showChargerInfo shows child 0 once data
     * has arrived.
     */
    ViewSwitcher chargerSwitcher;
    private LinearLayout plugsLayout;
    private LinearLayout ownersLayout;

    /**
     * Objets de gestion du rafraîchissement périodique des données
     */
    Handler handler = new Handler();
    /**
     * Each completed load posts this runnable again, which keeps the refresh cycle going until onDestroy()
     * removes it.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Must be called before the first load: with the defaults (type 0, id -1), ChInfoLoadTask
     * returns null, and showChargerInfo then shows an error toast and finishes the activity.
     */
    public final void setIds(int chargerType, int chargerId) {
        this.chargerType = chargerType;
        this.chargerId = chargerId;
    }
    
    /**
     * Lance une tâche parallèle de rafraîchissement des données
     */
    final void loadChargerInfo() {
	//Si une tâche est en cours d'exécution, on l'arrête
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A cancelled AsyncTask does not reach onPostExecute, so the old task schedules no
            // refresh; the replacement task schedules its own. A task that is still PENDING is not
            // cancelled.
            loadTask.cancel(true);
        }
        //Et on en crée une nouvelle
        loadTask = new ChInfoLoadTask(this);
        // Runs on AsyncTask's default executor; the task reads this fragment's ids and cached data
        // when it runs, not when it is created.
        loadTask.execute();
    }
    
    /**
     * Met à jour l'interface prend en paramètre un objet contenant les informations d'une borne
     * @param chInfo
     */
    void showChargerInfo(ChInfo chInfo) {
        // markerActivity is cleared in onDetach(), so a result that arrives afterwards is dropped without
        // touching the views.
        if(markerActivity != null) {
            // A null result means the fetch failed or the ids were never set; the else branch then
            // closes the activity.
            if(chInfo != null) {
                // Cached so the next task calls PlaceFetcher.updateStatus on it instead of
                // fetching everything again.
                chargerInfo = chInfo;
                chargerSwitcher.setDisplayedChild(0);
                //Statut de la borne transmis à l'activité
                markerActivity.applyMarkerColor(chInfo.status);
                markerActivity.onChargerLoaded();
                //Nom borne
                if(!chInfo.name.equals("")) {
                    titleText.setText(chInfo.name);
                } else {
                    titleText.setText("");
                }
                //Image borne
                if(!chInfo.image.equals("")) {
                    // If decoding returns null, the previous image and its layout stay unchanged.
                    Bitmap image = BitmapUtils.decodeBase64(chInfo.image);
                    if(image != null) {
                        // Scales the height to keep the bitmap's aspect ratio at the view's
                        // measured width, e.g. a 400x300 bitmap at width 200 gives a height of
                        // 150.
                        int finalWidth = chargerImage.getMeasuredWidth();
                        int finalHeight = (int) ((float) image.getHeight() * finalWidth / image.getWidth());
                        RelativeLayout.LayoutParams rllp;
                        rllp = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
                        rllp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.marker_image_margin);
                        chargerImage.setLayoutParams(rllp);
                        chargerImage.setImageBitmap(image);
                    }
                } else {
                    // With no image, fixed dimension resources and the default drawable are used.
                    int finalWidth = getResources().getDimensionPixelSize(R.dimen.marker_image_width);
                    int finalHeight = getResources().getDimensionPixelSize(R.dimen.marker_image_height);
                    RelativeLayout.LayoutParams rllp;
                    rllp = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
                    rllp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.marker_image_margin);
                    chargerImage.setLayoutParams(rllp);
                    chargerImage.setImageResource(R.drawable.default_image);
                }
                //Adresse borne
                StringBuilder addressBuilder = new StringBuilder();
                // The address is built only when street and city are both present; otherwise the
                // text is set empty. The full form is "street house,\nzipcode
                // city,\ncountry", and the optional parts are skipped when empty.
                if(!chInfo.street.equals("") && !chInfo.city.equals("")) {
                    addressBuilder.append(chInfo.street);
                    
                    if(!chInfo.house.equals("")) {
                        //street = street + " " + house
                        addressBuilder.append(" ");
                        addressBuilder.append(chInfo.house);
                    }
                    
                    addressBuilder.append(",\n");
                    
                    if(!chInfo.zipcode.equals("")) {
                        //street [house] + ",\n" + zipcode
                        addressBuilder.append(chInfo.zipcode);
                        addressBuilder.append(" ");
                    }
                    
                    addressBuilder.append(chInfo.city);
                    
                    if(!chInfo.country.equals("")) {
                        //street [house] + ",\n" + [zipcode] + city + ",\n" + country
                        addressBuilder.append(",\n");
                        addressBuilder.append(chInfo.country);
                    }
                }
                // If street or city is empty, the builder is still empty and the address is
                // cleared. Example: street "Main St", house "5", no zipcode, city "Lyon", country
                // "France" gives "Main St 5,\nLyon,\nFrance".
                addressText.setText(addressBuilder.toString());
                //Status borne
                switch(chInfo.status) {
                    case 1:
                        statusText.setText(R.string.marker_status_available);
                        break;
                    case 2:
                        statusText.setText(R.string.marker_status_unavailable);
                        break;
                    case 9:
                        statusText.setText(R.string.marker_status_unknown);
                        break;
                    default:
                        break;
                }
                //Position borne
                if(!chInfo.coordinates.equals("")) {
                    positionText.setText(chInfo.coordinates);
                } else {
                    positionText.setText(R.string.marker_detailed_unavailable);
                }
                //Prix borne
                if(!chInfo.price.equals("")) {
                    priceText.setText(chInfo.price);
                } else {
                    priceText.setText(R.string.marker_detailed_unknown);
                }
                //Modes de paiement
                if(chInfo.acceptsCard || chInfo.acceptsRfid || chInfo.isFree || chInfo.acceptsSms) {
                    StringBuilder paymentBuilder = new StringBuilder();
                    if(chInfo.acceptsCard) {
                        paymentBuilder.append(getString(R.string.filter_credit_card));
                        paymentBuilder.append(", ");
                    }
                    if(chInfo.acceptsRfid) {
                        paymentBuilder.append(getString(R.string.filter_rfid));
                        paymentBuilder.append(", ");
                    }
                    if(chInfo.isFree) {
                        paymentBuilder.append(getString(R.string.filter_free));
                        paymentBuilder.append(", ");
                    }
                    if(chInfo.acceptsSms) {
                        paymentBuilder.append(getString(R.string.filter_sms));
                        paymentBuilder.append(", ");
                    }
                    
                    // trimToSize only shrinks capacity. Every entry ends with ", ", so the last
                    // two characters are dropped, e.g. card and free give "card, free, ", which
                    // becomes "card, free".
                    paymentBuilder.trimToSize();
                    int buffLen = paymentBuilder.length();
                    buffLen -= 2;
                    
                    paymentText.setText(paymentBuilder.substring(0, buffLen));
                } else {
                    paymentText.setText(R.string.marker_detailed_unknown);
                }
                //Prises
                showPlugs(chInfo.plugs);
                //Opérateurs
                showOwners(chInfo.owners);
            } else {
                CustomToast.makeToast(markerActivity, getString(R.string.fragment_charger_conn_error), Toast.LENGTH_SHORT).show();
                markerActivity.finish();
            }
        }
    }
    /**
     * Met à jour l'interface avec les informations des différentes prises composant la borne
     * @param plugInfoList
     */
    private void showPlugs(List<PlugInfo> plugInfoList) {
        // An empty list leaves the plug rows from the previous refresh in place.
        if(!plugInfoList.isEmpty()) {
            // Clearing first stops each five-minute refresh from appending duplicate rows.
            plugsLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater(null);
            for(int i = 0; i < plugInfoList.size(); i++) {
                //On inflate un layout de prise + on l'ajoute à l'interface (avant mise à jour)
                View plugView = inflater.inflate(R.layout.marker_plug, null);
                TextView plugText = (TextView) plugView.findViewById(R.id.plugText);
                TextView plugValueText = (TextView) plugView.findViewById(R.id.plugTextValue);
                plugText.setText(R.string.fragment_plug_plug);
                // The label index is 1-based: the first plug gets " 1:".
                plugText.append(" " + (i + 1) + ":");
                //Mode
                PlugInfo p = plugInfoList.get(i);
                // Known modes are 1 to 4, current 0 (AC) or 1 (DC), voltage 230 or 400, amperage
                // 10, 16 or 32; any other value adds nothing for that attribute.
                switch(p.mode) {
                    case 1:
                        plugValueText.append(getString(R.string.filter_mode1));
                        plugValueText.append(", ");
                        break;
                    case 2:
                        plugValueText.append(getString(R.string.filter_mode2));
                        plugValueText.append(", ");
                        break;
                    case 3:
                        plugValueText.append(getString(R.string.filter_mode3));
                        plugValueText.append(", ");
                        break;
                    case 4:
                        plugValueText.append(getString(R.string.filter_mode4));
                        plugValueText.append(", ");
                        break;
                    default:
                        break;
                }
                //Type de courant
                if(p.current == 0) {
                    plugValueText.append(getString(R.string.filter_ac));
                    plugValueText.append(", ");
                } else if(p.current == 1) {
                    plugValueText.append(getString(R.string.filter_dc));
                    plugValueText.append(", ");
                }
                //Tension
                switch(p.voltage) {
                    case 230:
                        plugValueText.append(getString(R.string.filter_vol1));
                        plugValueText.append(", ");
                        break;
                    case 400:
                        plugValueText.append(getString(R.string.filter_vol2));
                        plugValueText.append(", ");
                        break;
                    default:
                        break;
                }
                //Intensité
                switch(p.amperage) {
                    case 10:
                        plugValueText.append(getString(R.string.filter_amp1));
                        plugValueText.append(", ");
                        break;
                    case 16:
                        plugValueText.append(getString(R.string.filter_amp2));
                        plugValueText.append(", ");
                        break;
                    case 32:
                        plugValueText.append(getString(R.string.filter_amp3));
                        plugValueText.append(", ");
                        break;
                    default:
                        break;
                }
                
                //On supprime la virgule finale
                int plugLen = plugValueText.length();
                // TextView.append switches the text to an editable buffer, which makes
                // getEditableText usable here. The delete removes only the comma at length-2 and
                // keeps the trailing space, e.g. "AC, 230 V, " becomes "AC, 230 V ". With no
                // attribute matched the length is 0 and nothing is deleted.
                if(plugLen > 1) {
                    Editable editable = plugValueText.getEditableText();
                    editable.delete(plugLen - 2, plugLen - 1);
                }
                
                //On met à jour l'interface
                plugsLayout.addView(plugView);
            }
        }
    }
    /**
     * Met à jour l'interface à l'aide de la liste d'opérateurs fournie en paramètre
     * @param operatorInfoList
     */
    private void showOwners(List<OwnerInfo> operatorInfoList) {
        // With an empty list the placeholder text and divider are shown, but owner rows added by
        // an earlier refresh are not removed.
        if(!operatorInfoList.isEmpty()) {
            ownersUnknownText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            ownersLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater(null);
            for(OwnerInfo o : operatorInfoList) {
                //On inflate un layout opérateur
                View ownerView = inflater.inflate(R.layout.marker_owner, null);
                //On met à jour le nom de l'opérateur dans l'interface
                TextView ownerText = (TextView) ownerView.findViewById(R.id.ownerText);
                ImageButton ownerButton = (ImageButton) ownerView.findViewById(R.id.ownerButton);
                // The company is shown only for a business entry with a non-empty company. Otherwise
                // the row shows the first, middle and last names.
                if(o.isBusiness && !o.company.equals("")) {
                    ownerText.setText(o.company);
                } else {
                    // Empty parts leave extra spaces, e.g. first "Ann", middle "", last "Lee"
                    // gives "Ann  Lee".
                    ownerText.setText(o.firstName + " " + o.middleName + " " + o.lastName);
                }
                //Si le site web de l'opérateur est spécifié, on l'associe à un bouton
                if(!o.website.equals("") && o.website.length() > 7) {
                    String protocol = o.website.substring(0, 7);
                    if(!protocol.equals("http://") && !o.website.startsWith("https://")) {
                        o.website = "http://" + o.website;
                    }
                    // onClick reads this tag as the URL to open.
                    ownerButton.setTag(o.website);
                    ownerButton.setOnClickListener(this);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
                    ownerButton.setVisibility(View.INVISIBLE);
                }
                //On met à jour l'interface
                ownersLayout.addView(ownerView);
            }
        } else {
            ownersUnknownText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps loadTask, loaded and chargerInfo across activity recreation;
        // onActivityCreated then rebinds the views to the new activity.
        setRetainInstance(true);
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        // showChargerInfo checks this reference, so a result arriving while detached touches no
        // view.
        markerActivity = null;
    }

    /**
     * Initialise les références d'éléments graphiques et lance la première tâche de rafraîchissement
     */    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a MarkerActivity; the views are looked up in
        // its layout, not in a view of this fragment.
        markerActivity = (MarkerActivity) getActivity();
        titleText = (TextView) markerActivity.findViewById(R.id.titleTextValue);
        addressText = (TextView) markerActivity.findViewById(R.id.addressTextValue);
        statusText = (TextView) markerActivity.findViewById(R.id.statusTextValue);
        positionText = (TextView) markerActivity.findViewById(R.id.positionTextValue);
        priceText = (TextView) markerActivity.findViewById(R.id.priceTextValue);
        paymentText = (TextView) markerActivity.findViewById(R.id.paymentTextValue);
        ownersUnknownText = (TextView) markerActivity.findViewById(R.id.ownersUnknownText);
        chargerImage = (RoundedImageView) markerActivity.findViewById(R.id.chargerImageView);
        divider = (ImageView) markerActivity.findViewById(R.id.divider8);
        chargerSwitcher = (ViewSwitcher) markerActivity.findViewById(R.id.switcher);
        plugsLayout = (LinearLayout) markerActivity.findViewById(R.id.plugsLayout);
        ownersLayout = (LinearLayout) markerActivity.findViewById(R.id.ownersLayout);
        // Initialised before any load task is started below.
        PlaceFetcher.init(getActivity());
                
        // get() on a FINISHED task returns at once; this replays a result that completed while no
        // activity was attached. A task in any other state goes to loadChargerInfo, which cancels
        // a running one and starts over.
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                ChInfo chInfo = loadTask.get();
                showChargerInfo(chInfo);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }
        } else {
            loadChargerInfo();
        }
    }

    @Override
    public final void onClick(View v) {
        // Set only on owner buttons that have a website, and always carries a scheme prefix.
        String url = (String) v.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the refresh that the last finished load posted five minutes ahead, ending the
        // cycle.
        handler.removeCallbacks(refreshRunnable);
    }
}
