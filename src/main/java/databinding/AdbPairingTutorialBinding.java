package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.lanraria.R;

/**
 * View binding for layout/adb_pairing_tutorial.
 */
public final class AdbPairingTutorialBinding {
    private final ScrollView rootView;
    public final View prerequisitesDeveloperOptions;
    public final View prerequisitesNotifications;
    public final View steps;
    public final Button developerOptionsButton;
    public final Button notificationsButton;
    public final Button settingsButton;

    private AdbPairingTutorialBinding(ScrollView rootView) {
        this.rootView = rootView;
        this.prerequisitesDeveloperOptions = rootView.findViewById(R.id.prerequisites_developer_options);
        this.prerequisitesNotifications = rootView.findViewById(R.id.prerequisites_notifications);
        this.steps = rootView.findViewById(R.id.steps);
        this.developerOptionsButton = rootView.findViewById(R.id.developer_options_button);
        this.notificationsButton = rootView.findViewById(R.id.notifications_button);
        this.settingsButton = rootView.findViewById(R.id.settings_button);
    }

    public static AdbPairingTutorialBinding inflate(LayoutInflater inflater) {
        return new AdbPairingTutorialBinding((ScrollView) inflater.inflate(R.layout.adb_pairing_tutorial, null, false));
    }

    public ScrollView getRoot() {
        return rootView;
    }
}
