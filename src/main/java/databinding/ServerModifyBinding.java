/*
 * Holds the views of the server edit form: name, app id and url inputs plus cancel and save
 * buttons. inflate parses the layout and hands its root to bind. bind finds the five children by
 * id, throws a NullPointerException naming the first missing id, and otherwise wraps them with the
 * root. Every public field is therefore a non-null view inside getRoot(). Each inflate call gives
 * a new tree and a new holder.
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
 * View binding of res/layout/server_modify.xml, in the form of a generated one.
 */
public final class ServerModifyBinding {
    /**
     * Typed as LinearLayout because bind casts the view it is given to one.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The three inputs and the two buttons below are found by id in bind, and none of them is null
     * once a binding exists.
     */
    @NonNull
    public final TextInputEditText name;

    @NonNull
    public final TextInputEditText appId;

    @NonNull
    public final TextInputEditText url;

    @NonNull
    public final Button cancel;

    @NonNull
    public final Button save;

    /**
     * Private, so instances come only from bind, after every view has been checked.
     */
    private ServerModifyBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText name, @NonNull TextInputEditText appId, @NonNull TextInputEditText url, @NonNull Button cancel, @NonNull Button save) {
        this.rootView = rootView;
        this.name = name;
        this.appId = appId;
        this.url = url;
        this.cancel = cancel;
        this.save = save;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ServerModifyBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the tree unattached, so the root's layout_ attributes are not turned into layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ServerModifyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params; attaching is done below. With attachToParent
        // true and a null parent, addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.server_modify, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ServerModifyBinding bind(@NonNull View rootView) {
        // All five lookups run first and search the whole subtree, not just the direct children.
        TextInputEditText name = rootView.findViewById(R.id.name);
        TextInputEditText appId = rootView.findViewById(R.id.app_id);
        TextInputEditText url = rootView.findViewById(R.id.url);
        Button cancel = rootView.findViewById(R.id.cancel);
        Button save = rootView.findViewById(R.id.save);
        // Checked in the order name, app_id, url, cancel, save, so the message names the first
        // absent id in that order.
        if (name == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.name));
        }
        if (appId == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.app_id));
        }
        if (url == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.url));
        }
        if (cancel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.cancel));
        }
        if (save == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.save));
        }
        // Throws ClassCastException when rootView is not a LinearLayout.
        return new ServerModifyBinding((LinearLayout) rootView, name, appId, url, cancel, save);
    }
}
