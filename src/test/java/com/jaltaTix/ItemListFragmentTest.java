/*
 * Robolectric tests for the Studio guide list module. The first test checks that the level lists
 * its four rows and that tapping House rules shows that item's texts without another row's
 * content. The second test checks that What to bring opens its own level and not the one for House
 * rules.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** A List module: the items of its level, and a tapped item's own screen one level down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemListFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void listsTheLevelAndATapOpensTheItemsScreen() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Studio guide");
        List<String> list = AppRun.shown(home);
        assertTrue(list.containsAll(List.of("House rules", "Before your first class", "What to bring", "Mats are on us")));

        // Tapping inside listBtnList matches the row title, not a menu button with the same text.
        AppRun.tap(home.findViewById(R.id.listBtnList), "House rules");
        List<String> item = AppRun.shown(home);
        assertTrue(item.containsAll(List.of("Shoes off, phones silent", "Arrive ten minutes early.")));
        // Mats are on us belongs to What to bring, so its absence shows that only the tapped
        // item's level is on screen.
        assertTrue(!item.contains("Mats are on us"));
    }

    @Test
    public void eachRowOpensItsOwnLevel() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Studio guide");
        // The reverse of the first test: this row's content shows and the House rules text does
        // not.
        AppRun.tap(home.findViewById(R.id.listBtnList), "What to bring");
        List<String> item = AppRun.shown(home);
        assertTrue(item.contains("Mats are on us"));
        assertTrue(!item.contains("Shoes off, phones silent"));
    }
}
