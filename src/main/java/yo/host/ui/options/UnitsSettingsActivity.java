/*
 * Units settings screen: the activity hosts a preference fragment with a unit system picker, one
 * list per unit aspect, and one list for the pressure level. Picking a predefined system fills
 * every list from that system. Editing any single list switches the selection to "custom". Before
 * that first edit, the visible values are copied into the custom system, so it starts from what
 * the user saw. Nothing is stored while choosing; onPause commits the selected system id and
 * applies the custom system, and onStart refills the lists from the current system.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.locale.RsLocale;
import rs.lib.util.ObjectUtils;
import rs.lib.unit.ModelProvider;
import rs.lib.unit.UnitCatalog;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;

import yo.app.R;

public class UnitsSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment takes the whole content area of the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new UnitsSettingsFragment())
                .commit();

        setTitle(RsLocale.translate("Units"));
    }

    /**
     * Order matters: the dialog's item index is used directly as an index into this array, and
     * getUnitSystemNames builds its labels in the same order.
     */
    private static final String[] unitSystems = {
            "us",
            "metric",
            "uk",
            "finland",
            "russia"
    };

    /**
     * Builds translated labels index-aligned with unitSystems, so names[i] belongs to
     * unitSystems[i].
     */
    private static String[] getUnitSystemNames() {
        String[] names = new String[unitSystems.length];
        int i = 0;

        for (String id : unitSystems) {
            UnitSystem system = ModelProvider.getInstance().getSystem(id);
            names[i++] = RsLocale.translate(system.getName());
        }

        return names;
    }

    public static class UnitsSettingsFragment extends BasePreferenceFragment {

        private String selectedUnitSystem; //id of the selected unit system, "custom" after a manual change

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.units_settings);

            Preference unitSystem = findPreference("unit_system");

            String title = RsLocale.translate("Unit system:");
            // Drops everything after the last colon and then trims, so a translation like "Unit
            // system :" becomes "Unit system"; a text with no colon is kept whole.
            int index = title.lastIndexOf(":");
            title = index == -1 ? title : title.substring(0, index);

            title = title.trim();
            unitSystem.setTitle(title);

            UnitSystem system = ModelProvider.getInstance().getCurrentSystem();
            selectedUnitSystem = system.getId();

            unitSystem.setSummary(RsLocale.translate(system.getName()));
            unitSystem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showUnitSystemDialog();
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

            // The aspect lists must exist before onStart, because applyUnits looks them up by key.
            buildAspectPreferences();
        }

        private void showUnitSystemDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(getUnitSystemNames(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row, an index into unitSystems.
                    String systemId = unitSystems[which];
                    setUnitSystem(systemId);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onStart() {
            super.onStart();
            UnitSystem system = ModelProvider.getInstance().getCurrentSystem();
            applyUnits(system);
        }

        @Override
        public void onPause() {
            commitUnits();
            super.onPause();
        }

        private void setUnitSystem(String systemId) {
            selectedUnitSystem = systemId;
            // Only updates the screen and the selection; the choice is stored later by commitUnits
            // in onPause.
            applyUnits(ModelProvider.getInstance().getSystem(systemId));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String aspectId = preference.getKey();

            UnitSystem system = ModelProvider.getInstance().getSystem("custom");
            if (!ObjectUtils.equal(selectedUnitSystem, "custom")) {
                // On the first manual edit after a predefined system, all lists are copied into
                // the custom system. The edited list still holds its old value here; the new one
                // is written just below.
                saveCustomUnits();

                Preference unitSystemPreference = findPreference("unit_system");
                unitSystemPreference.setSummary(RsLocale.translate(system.getName()));
            }
            selectedUnitSystem = "custom";

            String id = (String)value;
            ListPreference aspect = (ListPreference)preference;
            CharSequence[] values =  aspect.getEntryValues();
            // Looks up the label for the new value; a value outside the entry values would give -1
            // and the array access would throw.
            int index = ArrayUtils.indexOf(values, value);
            preference.setSummary( aspect.getEntries()[index]);

            // The pressure level list uses the key "pressure_level" and is stored separately;
            // every other key is an aspect id.
            if ("pressure_level".equals(aspectId)) {
                system.setPressureLevel(id);
            } else {
                system.setUnit(aspectId, id);
            }

            // Returning true lets the list store the new value.
            return true;
        }

        private void saveCustomUnits() {
            UnitSystem system = ModelProvider.getInstance().getSystem("custom");
            int count = rs.lib.unit.UnitAspects.ids.length;
            for (int i = 0; i < count; ++i) {
                String aspectId = rs.lib.unit.UnitAspects.ids[i];
                // The aspect id "pressureLevel" is skipped here; its list uses a different key and
                // is read after the loop.
                if (ObjectUtils.equal("pressureLevel", aspectId)) continue;
                ListPreference aspect = (ListPreference) findPreference(aspectId);
                String id = aspect.getValue();
                system.setUnit(aspectId, id);
            }
            ListPreference aspect = (ListPreference) findPreference("pressure_level");
            String id = aspect.getValue();
            system.setPressureLevel(id);
        }

        private void buildAspectPreferences() {
            // Creates one list per entry of UnitAspects.ids; the title comes from
            // UnitAspects.names at the same index.
            PreferenceCategory pc = (PreferenceCategory)findPreference("aspects");
            pc.setTitle(RsLocale.translate("Units"));

            int count = rs.lib.unit.UnitAspects.ids.length;
            for (int i = 0; i < count; i++) {
                String aspectId = rs.lib.unit.UnitAspects.ids[i];
                if (ObjectUtils.equal(aspectId, "pressureLevel")) {
                    ListPreference pressureLevel = createPressureLevelPreference();
                    pc.addPreference(pressureLevel);
                    continue;
                }

                androidx.preference.ListPreference aspect = new CustomListPreference(getActivity());

                Map<String, Object> map = UnitCatalog.getInstance().getUnits(aspectId);
                // Entry values are the catalog's unit ids, with names built index by index, so
                // entry j's label belongs to id j. Their order is the map's key order.
                String[] ids = new String[map.size()];
                map.keySet().toArray(ids);
                String[] names = new String[map.size()];
                for (int j = 0; j < ids.length; j++) {
                    names[j] = UnitFormatter.getName(ids[j]);
                }

                aspect.setEntries(names);
                aspect.setEntryValues(ids);
                aspect.setOnPreferenceChangeListener(this);
                aspect.setKey(aspectId);
                aspect.setTitle(RsLocale.translate(rs.lib.unit.UnitAspects.names[i]));

                pc.addPreference(aspect);
            }
        }

        /**
         * Always applies the custom system, even when a predefined system is selected.
         */
        private void commitUnits() {
            ModelProvider.getInstance().setCurrentSystemId(selectedUnitSystem);
            UnitSystem system = ModelProvider.getInstance().getSystem("custom");
            system.apply();
        }

        /**
         * Sets each aspect list to the system's unit and shows its translated label. It throws if
         * the system uses a unit that the list does not offer. The pressure level and the system
         * summary are updated afterwards.
         */
        private void applyUnits(UnitSystem system) {
            int count = rs.lib.unit.UnitAspects.ids.length;

            for (int i = 0; i < count; ++i) {
                String aspectId = rs.lib.unit.UnitAspects.ids[i];
                ListPreference aspect = (ListPreference) findPreference(aspectId);
                if (ObjectUtils.equal(aspectId, "pressureLevel")) continue;
                String id = system.getUnit(aspectId);
                aspect.setValue(id);
                int index = aspect.findIndexOfValue(id);
                if (index == -1) {
                    throw new RuntimeException("unitIndex = -1, unitId=" + id + ", aspectId=" + aspectId);
                }
                String name = RsLocale.translate(aspect.getEntries()[index].toString());
                aspect.setSummary(name);
            }

            String level = system.getPressureLevel();
            setPressureLevel(level);

            Preference unitSystem = findPreference("unit_system");
            unitSystem.setSummary(RsLocale.translate(system.getName()));
        }

        private CustomListPreference createPressureLevelPreference() {
            CustomListPreference aspect = new CustomListPreference(getActivity());

            // Two fixed values, index-aligned with the labels below.
            String[] ids = new String[]{
                    "sea",
                    "location"
            };
            String[] names = new String[]{
                    RsLocale.translate("Sea level"),
                    RsLocale.translate("Location level")
            };


            aspect.setEntries(names);
            aspect.setEntryValues(ids);
            aspect.setOnPreferenceChangeListener(this);
            aspect.setKey("pressure_level");
            aspect.setTitle(RsLocale.translate(RsLocale.translate("Display pressure for")));

            return aspect;
        }

        private void setPressureLevel(String level) {
            ListPreference aspect = (ListPreference) findPreference("pressure_level");
            aspect.setValue(level);
            // Any level other than "sea", including null, is labelled "Location level".
            aspect.setSummary(RsLocale.translate("sea".equals(level) ? "Sea level" : "Location level"));
        }
    }

}
