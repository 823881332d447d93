/*
 * Checks EqualizerPresetDao against a database under Robolectric's application. The first test
 * reads the built-in presets and their order. The second takes one custom preset through insert, a
 * refused duplicate insert, a rename by update and a delete. The counts asserted assume each test
 * starts with only the 17 defaults.
 */
package com.example.videoplayer.com.example.equilizer;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EqualizerPresetDaoTest {

    /**
     * Needs at least five band values, given in order for bands 1 to 5; fewer throw
     * ArrayIndexOutOfBoundsException before any DAO call.
     */
    private static EqualizerPreset preset(String name, int... bands) {
        EqualizerPreset preset = new EqualizerPreset();
        preset.setName(name);
        preset.setBand1(bands[0]);
        preset.setBand2(bands[1]);
        preset.setBand3(bands[2]);
        preset.setBand4(bands[3]);
        preset.setBand5(bands[4]);
        return preset;
    }

    /**
     * Returns the first preset whose name matches exactly, case included, or null; the assertions
     * use null to show a name is gone.
     */
    private static EqualizerPreset named(List<EqualizerPreset> presets, String name) {
        for (EqualizerPreset preset : presets) if (preset.getName().equals(name)) return preset;
        return null;
    }

    @Test
    public void aNewDatabaseHoldsTheDefaultPresetsInOrder() {
        List<EqualizerPreset> presets = new EqualizerPresetDao(RuntimeEnvironment.getApplication()).getAllPresets();
        assertEquals(17, presets.size());
        assertEquals("Normal", presets.get(0).getName());
        assertEquals(300, presets.get(0).getBand1());
        assertEquals("Rock", presets.get(9).getName());
        assertEquals(-100, presets.get(9).getBand3());
    }

    @Test
    public void insertRejectsATakenNameUpdateRenamesAndDeleteRemoves() {
        EqualizerPresetDao dao = new EqualizerPresetDao(RuntimeEnvironment.getApplication());
        dao.insertPreset(preset("Mine", 1, 2, 3, 4, 5));
        assertEquals(3, named(dao.getAllPresets(), "Mine").getBand3());
        try {
            dao.insertPreset(preset("Mine", 9, 9, 9, 9, 9));
            fail("a taken name was stored twice");
        } catch (SQLiteConstraintException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UNIQUE"));
        }
        // Still the 17 defaults plus Mine, so the refused insert added no row.
        assertEquals(18, dao.getAllPresets().size());

        dao.updatePreset(preset("Mine", 5, 4, 3, 2, 1), "Ours");
        assertEquals(null, named(dao.getAllPresets(), "Mine"));
        assertEquals(5, named(dao.getAllPresets(), "Ours").getBand1());
        // No row is named Nobody, so this update renames nothing and the count stays 18.
        dao.updatePreset(preset("Nobody", 0, 0, 0, 0, 0), "Other");
        assertEquals(18, dao.getAllPresets().size());

        // The bands passed here differ from the stored 5, 4, 3, 2, 1, yet the row is removed, so
        // the bands play no part in choosing it.
        dao.deletePreset(preset("Ours", 0, 0, 0, 0, 0));
        assertEquals(17, dao.getAllPresets().size());
        assertEquals(null, named(dao.getAllPresets(), "Ours"));
    }
}
