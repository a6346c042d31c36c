/*
 * Holds the views of the add-server form: four text inputs, a cancel button and a submit button.
 * inflate parses the layout and passes its root to bind. bind finds each child by id, throws a
 * NullPointerException naming the first id it could not find, and otherwise wraps the root and the
 * children. Every public field is therefore a non-null view inside getRoot(). Each inflate call
 * makes a new view tree and a new holder, with nothing kept between calls.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import syvitec.cyrivia.R;

/**
 * View binding of res/layout/fragment_add_server.xml, in the form of a generated one.
 */
public final class FragmentAddServerBinding {
    /**
     * Typed as LinearLayout because bind casts the view it is given to one.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The four text inputs are looked up by id in bind, and none of them is null once a binding
     * exists.
     */
    @NonNull
    public final TextInputEditText etServerGroupName;

    @NonNull
    public final TextInputEditText etServerName;

    @NonNull
    public final TextInputEditText etAppId;

    @NonNull
    public final TextInputEditText etServerUrl;

    /**
     * Both buttons pass the same null check as the inputs, so callers can use them without a null
     * test.
     */
    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button submitButton;

    /**
     * Private, so bind is the only way to get an instance, and bind has already checked every
     * argument for null.
     */
    private FragmentAddServerBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText etServerGroupName, @NonNull TextInputEditText etServerName, @NonNull TextInputEditText etAppId, @NonNull TextInputEditText etServerUrl, @NonNull Button cancelButton, @NonNull Button submitButton) {
        this.rootView = rootView;
        this.etServerGroupName = etServerGroupName;
        this.etServerName = etServerName;
        this.etAppId = etAppId;
        this.etServerUrl = etServerUrl;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAddServerBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the tree unattached. With no parent, the root's layout_ attributes are not turned
        // into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAddServerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only to build layout params for the root; attaching happens below.
        // With attachToParent true and a null parent, addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.fragment_add_server, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAddServerBinding bind(@NonNull View rootView) {
        // All six lookups run before any check. findViewById searches the whole subtree, so a view
        // with a matching id nested below a direct child is also found.
        TextInputEditText etServerGroupName = rootView.findViewById(R.id.et_server_group_name);
        TextInputEditText etServerName = rootView.findViewById(R.id.et_server_name);
        TextInputEditText etAppId = rootView.findViewById(R.id.et_app_id);
        TextInputEditText etServerUrl = rootView.findViewById(R.id.et_server_url);
        Button cancelButton = rootView.findViewById(R.id.cancel_button);
        Button submitButton = rootView.findViewById(R.id.submit_button);
        // The checks run in field order, so when several ids are absent the message names the
        // earliest one; for example, et_server_group_name is named before et_server_url.
        // getResourceName gives the name in package:id/name form.
        if (etServerGroupName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_server_group_name));
        }
        if (etServerName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_server_name));
        }
        if (etAppId == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_app_id));
        }
        if (etServerUrl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_server_url));
        }
        if (cancelButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.cancel_button));
        }
        if (submitButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.submit_button));
        }
        // Throws ClassCastException when rootView is not a LinearLayout, even if all six children
        // were found.
        return new FragmentAddServerBinding((LinearLayout) rootView, etServerGroupName, etServerName, etAppId, etServerUrl, cancelButton, submitButton);
    }
}
