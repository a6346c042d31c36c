/*
 * Holds the views of the server select layout. inflate parses the layout and hands its root to
 * bind. bind finds the four child views by id, throws a NullPointerException naming the first id
 * it could not find, and otherwise wraps them together with the root. Every public field is
 * therefore a non-null view inside getRoot(). Each inflate call builds a new view tree and a new
 * holder, and nothing is kept between calls.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import syvitec.cyrivia.R;

/**
 * View binding of res/layout/activity_server_select.xml, in the form of a generated one.
 */
public final class ActivityServerSelectBinding {
    /**
     * Typed as FrameLayout because bind casts the view it is given to one.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * This field and the three below are looked up by id in bind, and none of them is null once a
     * binding exists.
     */
    @NonNull
    public final FrameLayout addServerContainer;

    @NonNull
    public final Button addServerButton;

    @NonNull
    public final Button selectButton;

    @NonNull
    public final ExpandableListView serverGroupListView;

    /**
     * Private, so bind is the only way to get an instance, and bind has already checked every
     * argument for null.
     */
    private ActivityServerSelectBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout addServerContainer, @NonNull Button addServerButton, @NonNull Button selectButton, @NonNull ExpandableListView serverGroupListView) {
        this.rootView = rootView;
        this.addServerContainer = addServerContainer;
        this.addServerButton = addServerButton;
        this.selectButton = selectButton;
        this.serverGroupListView = serverGroupListView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityServerSelectBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the tree unattached. With no parent, the root's layout_ attributes are not turned
        // into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityServerSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the root gets layout params from it; attaching is done
        // separately below. With attachToParent true and a null parent, addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_server_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityServerSelectBinding bind(@NonNull View rootView) {
        // All four lookups run before any check. findViewById searches the whole subtree, so a
        // view with a matching id nested deeper than a direct child is also found.
        FrameLayout addServerContainer = rootView.findViewById(R.id.add_server_container);
        Button addServerButton = rootView.findViewById(R.id.add_server_button);
        Button selectButton = rootView.findViewById(R.id.select_button);
        ExpandableListView serverGroupListView = rootView.findViewById(R.id.server_group_list_view);
        // The checks run in field order, so when several ids are absent the message names
        // add_server_container first. getResourceName gives the name in package:id/name form.
        if (addServerContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.add_server_container));
        }
        if (addServerButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.add_server_button));
        }
        if (selectButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.select_button));
        }
        if (serverGroupListView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.server_group_list_view));
        }
        // Throws ClassCastException when rootView is not a FrameLayout, even if all four children
        // were found.
        return new ActivityServerSelectBinding((FrameLayout) rootView, addServerContainer, addServerButton, selectButton, serverGroupListView);
    }
}
