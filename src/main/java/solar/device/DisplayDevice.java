package solar.device;

import app.lannevex.LocalizedLabel;

/**
 * Device model with a configured static display name.
 */
public class DisplayDevice extends LocalizedLabel {

    public DisplayDevice(String key, String name) {
        super(key, name);
    }

    /**
     * Query the localized device name.
     * Falls back to a fixed label when no localized name differs from the default.
     * @return Name and details
     */
    @Override
    public String getLocalizedName() {
        String label = super.getLocalizedName();
        // A localized label equal to the default name is treated as untranslated and replaced by
        // the fixed label.
        if (label.equals(name)) {
            label = "MPPT SPC";
        }
        return label;
    }
}
