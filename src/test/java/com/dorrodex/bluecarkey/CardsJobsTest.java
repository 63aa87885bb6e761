/*
 * Walks the wireless-key and NFC-card settings pages, reached from home's settings, against a
 * CarKeyDevice box. A KeyCardMemory bound to the box holds its keys, cards and their settings. The
 * tests tap through the pages and then check both the UI texts and that memory. Several tests
 * reopen a list to prove it is read back from the box rather than kept by the page. Timeouts are
 * reached by idling for KeyCardMemory.PAIR_SECONDS or READ_SECONDS, and full lists by filling the
 * memory to MAX_KEYS or MAX_CARDS.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.back;
import static com.dorrodex.bluecarkey.AppRunner.flip;
import static com.dorrodex.bluecarkey.AppRunner.s;
import static com.dorrodex.bluecarkey.AppRunner.switchOf;
import static com.dorrodex.bluecarkey.AppRunner.tap;
import static com.dorrodex.bluecarkey.AppRunner.texts;
import static com.dorrodex.bluecarkey.AppRunner.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import standin.CarKeyDevice;
import standin.KeyCardMemory;

/** J18 wireless keys and J19 NFC cards, reached from home's settings, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest {
    @Before
    public void newProcess() {
        // Runs before every test, so each test starts from the state AppRunner.newProcess sets up.
        AppRunner.newProcess();
    }

    /** The title bar's "+" button of a list page. */
    private static void tapAdd() {
        ((View) ReflectionHelpers.getField(top(), "addButton")).performClick();
        // One idle step lets the page act on the click before the caller's next step reads or
        // taps.
        AppRunner.idle(1);
    }

    @Test
    public void j18WirelessKeysSwitchDistancePairRenameActionDeleteKeptByTheBox() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C1").status(8, 0x80); // wireless keys supported, off
        KeyCardMemory memory = KeyCardMemory.of(box);
        AppRunner.startToSettings();
        tap(s(R.string.wxajsz));
        assertFalse(switchOf(s(R.string.qywxaj)).getSwitch());
        assertNull(AppRunner.findText(top(), s(R.string.wxajgl)));
        flip(s(R.string.qywxaj));
        assertEquals(0x20, box.status()[8] & 0x20);
        tap(s(R.string.kjqyjl));
        tap(s(R.string.z));
        // Tapping z stores distance 80 in the box memory.
        assertEquals(80, memory.distance);
        back();
        tap(s(R.string.wxajsz));
        // Reopening the settings page reads the switch and the distance back from the box.
        assertTrue(switchOf(s(R.string.qywxaj)).getSwitch());
        assertTrue(texts().contains(s(R.string.z)));

        tap(s(R.string.wxajgl));
        assertTrue(top() instanceof KeyListPage);
        assertTrue(texts().contains(s(R.string.qxtjykaj)));
        tap(s(R.string.tjaj));
        tap(s(R.string.fqpd));
        // The pairing line starts with zzjxpd, then PAIR_SECONDS, then mnaxyk.
        assertTrue(texts().get(1).startsWith(s(R.string.zzjxpd) + KeyCardMemory.PAIR_SECONDS + s(R.string.mnaxyk)));
        memory.pressRemoteKey(0x21);
        AppRunner.idle(1);
        assertEquals(s(R.string.pdcg), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof KeyDetailPage);
        // A newly paired key with no name shows as aj followed by its number, 1 for the first key.
        assertTrue(texts().contains(s(R.string.aj) + "1"));
        tap(s(R.string.ajmc));
        AppRunner.enterText(top(), 0, "后备箱钥匙");
        tap(s(R.string.ok));
        tap(s(R.string.ajdz));
        tap(s(R.string.axksj));
        // Renaming and choosing an action update the list as soon as the user goes back.
        back(); // the list shows the new name and action at once
        List<String> list = Arrays.asList(s(R.string.wxaj), "后备箱钥匙", s(R.string.axksj));
        assertEquals(list, texts());
        assertEquals("后备箱钥匙", memory.keys.get(0).name);
        // Choosing axksj stores action 5 on the box.
        assertEquals(5, memory.keys.get(0).action);
        back();
        // Leaving and reopening the list reads it from the box again and must give the same three
        // texts.
        tap(s(R.string.wxajgl)); // read again from the box
        assertEquals(list, texts());

        tap("后备箱钥匙");
        tap(s(R.string.sc));
        assertTrue(top() instanceof KeyListPage);
        assertTrue(texts().contains(s(R.string.qxtjykaj)));
        // Deleting the only key returns to the list with the empty hint and empties the box
        // memory.
        assertTrue(memory.keys.isEmpty());
    }

    @Test
    public void wirelessKeyPairingCancelTimeoutDuplicateAndFullList() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C3").status(8, 0xa0); // wireless keys supported, on
        KeyCardMemory memory = KeyCardMemory.of(box);
        memory.addKey(0x11, "");
        AppRunner.startToSettings();
        tap(s(R.string.wxajsz));
        tap(s(R.string.wxajgl));
        assertEquals(Arrays.asList(s(R.string.wxaj), s(R.string.aj) + "1", s(R.string.kgsqh)), texts());

        // leaving while pairing tells the box to stop
        tapAdd();
        tap(s(R.string.fqpd));
        back();
        // Leaving the pairing page sends a 0x103d command, so a button pressed afterwards is not
        // added.
        assertNotNull(box.lastParams(0x103d));
        memory.pressRemoteKey(0x22);
        assertEquals(1, memory.keys.size());

        // no button pressed in time
        tapAdd();
        tap(s(R.string.fqpd));
        AppRunner.idle(KeyCardMemory.PAIR_SECONDS);
        // With no button pressed within PAIR_SECONDS, pairing ends with the pdcsqcs toast and the
        // fqpd button shows again.
        assertEquals(s(R.string.pdcsqcs), ShadowToast.getTextOfLatestToast());
        assertTrue(texts().contains(s(R.string.fqpd)));

        // a button the box knows already: its settings open
        tap(s(R.string.fqpd));
        memory.pressRemoteKey(0x11);
        AppRunner.idle(1);
        // Pressing button 0x11, which is already stored, shows ajycz instead of adding a
        // duplicate.
        assertTrue(texts().contains(s(R.string.ajycz)));
        tap(s(R.string.ajsz));
        assertTrue(top() instanceof KeyDetailPage);
        assertTrue(texts().contains(s(R.string.aj) + "1"));
        assertEquals(1, memory.keys.size());
        back();
        back();

        // the box holds as many keys as it can
        while (memory.keys.size() < KeyCardMemory.MAX_KEYS) {
            memory.addKey(0x30 + memory.keys.size(), "");
        }
        tapAdd();
        // With MAX_KEYS stored, the add page shows only its title and ajslydsx, with no pairing
        // button.
        assertEquals(Arrays.asList(s(R.string.tjaj), s(R.string.ajslydsx)), texts());
    }

    @Test
    public void j19NfcCardsSwitchAddOnOffRenameDeleteKeptByTheBox() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C2"); // swipe cards off
        KeyCardMemory memory = KeyCardMemory.of(box);
        AppRunner.startToSettings();
        tap(s(R.string.nfcsksz));
        assertFalse(switchOf(s(R.string.qyskgn)).getSwitch());
        assertNull(AppRunner.findText(top(), s(R.string.skkpgl)));
        flip(s(R.string.qyskgn));
        // Flipping qyskgn sets bit 0x04 of status byte 8, starting from a box where it is clear.
        assertEquals(0x04, box.status()[8] & 0x04);
        flip(s(R.string.skszd));
        assertTrue(memory.vibrateOnSwipe);

        tap(s(R.string.skkpgl));
        assertTrue(top() instanceof KeyListPage2);
        assertTrue(texts().contains(s(R.string.qxtjkp)));
        tap(s(R.string.tjkp));
        tap(s(R.string.tjznk));
        assertTrue(texts().contains(s(R.string.kzzcnfc)));
        // The card's identifier is given as four bytes.
        memory.presentCard(0x5a, 0x11, 0x22, 0x33);
        AppRunner.idle(1);
        assertTrue(top() instanceof CardNamePage);
        AppRunner.enterText(top(), 0, "门卡");
        tap(s(R.string.bc));
        assertEquals(s(R.string.kptjcg), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(s(R.string.kpgl), "门卡", s(R.string.znk)), texts());
        // A newly added card starts switched on.
        assertTrue(switchOf("门卡").getSwitch());

        flip("门卡");
        // Switching a card off stores state 2 on the box.
        assertEquals(2, memory.cards.get(0).state);
        tap("门卡");
        AppRunner.enterText(top(), 0, "车库卡");
        tap(s(R.string.bc));
        assertEquals(Arrays.asList(s(R.string.kpgl), "车库卡", s(R.string.znk)), texts());
        back();
        tap(s(R.string.skkpgl)); // read again from the box
        assertEquals(Arrays.asList(s(R.string.kpgl), "车库卡", s(R.string.znk)), texts());
        // The off state survives a reread from the box.
        assertFalse(switchOf("车库卡").getSwitch());

        tap("车库卡");
        tap(s(R.string.sc));
        assertTrue(top() instanceof KeyListPage2);
        assertTrue(texts().contains(s(R.string.qxtjkp)));
        assertTrue(memory.cards.isEmpty());
    }

    @Test
    public void listsAskForTheNextRecordOnlyWhileMoreFollow() {
        // 0xa4 combines the 0x80, 0x20 and 0x04 bits used in the tests above.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C5").status(8, 0xa4); // wireless keys and swipe cards on
        KeyCardMemory memory = KeyCardMemory.of(box);
        memory.addKey(0x11, "");
        memory.addKey(0x12, "");
        memory.addCard(2, "门卡", 1, 2, 3, 4);
        memory.addCard(2, "车库卡", 5, 6, 7, 8);
        AppRunner.startToSettings();
        tap(s(R.string.wxajsz));
        tap(s(R.string.wxajgl));
        assertTrue(texts().containsAll(Arrays.asList(s(R.string.aj) + "1", s(R.string.aj) + "2")));
        back();
        back();
        tap(s(R.string.nfcsksz));
        tap(s(R.string.skkpgl));
        assertTrue(texts().containsAll(Arrays.asList("门卡", "车库卡")));
        // With two keys and two cards stored, each of these two commands is sent exactly once.
        // Loading each list must therefore not repeat them.
        assertEquals(1, box.commands().stream().filter(c -> c.cmd == 4154).count());
        assertEquals(1, box.commands().stream().filter(c -> c.cmd == 4121).count());
    }

    @Test
    public void cardPagesKeepTheBoxsStateWhileItIsOutOfRange() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C6").status(8, 0x04); // swipe cards on
        KeyCardMemory memory = KeyCardMemory.of(box);
        memory.addCard(2, "门卡", 1, 2, 3, 4);
        AppRunner.startToSettings();
        tap(s(R.string.nfcsksz));
        tap(s(R.string.skkpgl));
        tap("门卡");
        box.outOfRange();
        AppRunner.idle(1);
        // While the box is out of range, deleting is refused with the czsbwljsb toast and the card
        // stays listed.
        tap(s(R.string.sc));
        assertEquals(s(R.string.czsbwljsb), ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(texts().contains("门卡"));
        back();
        // Flipping qyskgn without a link is refused: the switch stays on and the card manager
        // entry remains.
        flip(s(R.string.qyskgn));
        assertEquals(s(R.string.wljsb), ShadowToast.getTextOfLatestToast());
        assertTrue(switchOf(s(R.string.qyskgn)).getSwitch());
        assertNotNull(AppRunner.findText(top(), s(R.string.skkpgl)));
    }

    @Test
    public void nfcCardDuplicateReadTimeoutAndFullList() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-C4").status(8, 0x04); // swipe cards on
        KeyCardMemory memory = KeyCardMemory.of(box);
        memory.addCard(2, "门卡", 1, 2, 3, 4);
        AppRunner.startToSettings();
        tap(s(R.string.nfcsksz));
        tap(s(R.string.skkpgl));
        assertEquals(Arrays.asList(s(R.string.kpgl), "门卡", s(R.string.znk)), texts());

        // a custom card, after the explanation: the card held is stored already, then none comes
        tapAdd();
        tap(s(R.string.tjzdyk));
        // The custom-card path first shows an explanation dialog, and only its ok button leads to
        // NfcAddCardPage.
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s(R.string.ok));
        assertTrue(top() instanceof NfcAddCardPage);
        assertTrue(texts().contains(s(R.string.kejnxyd)));
        memory.presentCard(1, 2, 3, 4);
        AppRunner.idle(1);
        // Presenting a card already stored shows kpyczqwcf and adds nothing.
        assertEquals(s(R.string.kpyczqwcf), ShadowToast.getTextOfLatestToast());
        AppRunner.idle(KeyCardMemory.READ_SECONDS);
        // With no card presented within READ_SECONDS, the page shows tjkpcs.
        assertTrue(texts().contains(s(R.string.tjkpcs)));
        back();

        // the box holds as many cards as it can
        while (memory.cards.size() < KeyCardMemory.MAX_CARDS) {
            memory.addCard(2, "", 9, memory.cards.size());
        }
        tapAdd();
        tap(s(R.string.tjznk));
        memory.presentCard(7, 7, 7, 7);
        AppRunner.idle(1);
        AppRunner.enterText(top(), 0, "新卡");
        tap(s(R.string.bc));
        // With MAX_CARDS stored, reading a card still works but saving its name is refused. The
        // page stays on CardNamePage and the count is unchanged.
        assertEquals(s(R.string.kpslycg), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof CardNamePage);
        assertEquals(KeyCardMemory.MAX_CARDS, memory.cards.size());
    }
}
