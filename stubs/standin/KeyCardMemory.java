// A stand-in for the car-key box's memory of wireless keys (remote buttons paired to the box) and of
// NFC cards, not the real thing. It keeps both lists in its own state and answers, on its CarKeyDevice,
// the commands the app's pages send for them, in the reply layouts those pages parse (KeyListPage,
// BindKeyPage, KeyDetailPage, CarKeySettingsPage2; KeyListPage2, NfcAddCardPage, CardNamePage,
// KeySettingsPage). Written from the app's callers only. A test plays the person at the car with
// pressRemoteKey (a button of a wireless remote) and presentCard (a card held to the reader).
//
// Replies (data[0] is the result value):
//   4153 / 4154 list keys, first / next: [more, id, code, action, name x10] ([0, -1] past the end)
//   0x1034 pairing info: [1, countdown s, list full ? 1 : 0]
//   0x1035 pair: no answer at once; [1, id] when a remote button is pressed (the id it already has when
//          it is bound), [2] when the countdown ends first, [0] when the list is full; 0x103d cancels
//   0x103b [id, name x10] rename, 0x1038 [id, action] key action, 0x103e [id] delete: [1] ([0] no such id)
//   4159 [on] wireless keys on/off (0x1006 data[8] bit 5), 4160 [distance]: [1]
//   4120 / 4121 list cards, first / next: [more, slot, state, type, name x10] ([0, -1] past the end)
//   4132 smart card / 4118 custom card: read mode on, [1]; then 4128 [1, n, uid x n] when a card is held
//          to the reader, 4128 [2] when that card is stored already, 4133 when no card comes in time
//   4129 read mode off: [1]
//   4119 [name x10] store the card just read: [1, slot, state], [0] list full, [2] stored already,
//          [3] no card read
//   4130 [slot, name x10] rename, 4131 [slot, state] on (1) / off (2) / delete (0): [1] ([0] no such slot)
//   4140 [on] swipe cards on/off (0x1006 data[8] bit 2), 4135 [on] vibrate on swipe: [1]
package standin;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each box gets one memory in a weak map, made on the first call to of. Its constructor registers
 * all command handlers on the box. Pairing and card reading are single pieces of state: a command
 * arms them, and a press or card, a cancel, or a main-looper timeout clears them.
 */
public final class KeyCardMemory {
    public static final int MAX_KEYS = 4;
    public static final int MAX_CARDS = 8;
    /** Seconds the box waits for a remote button after 0x1035, and for a card in read mode. */
    public static final int PAIR_SECONDS = 30;
    public static final int READ_SECONDS = 30;
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** A remote button paired to the box. */
    public static final class Key {
        public final int id;
        public final int code;
        public int action;
        public String name = "";

        Key(int id, int code) {
            this.id = id;
            this.code = code;
        }
    }

    /** A card stored in the box. type 1 custom card, 2 smart card; state 1 on, 2 off. */
    public static final class Card {
        public final int slot;
        public final int type;
        public final byte[] uid;
        public int state = 1;
        public String name = "";

        Card(int slot, int type, byte[] uid) {
            this.slot = slot;
            this.type = type;
            this.uid = uid;
        }
    }

    private final CarKeyDevice box;
    private final Handler clock = new Handler(Looper.getMainLooper());
    public final List<Key> keys = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public boolean vibrateOnSwipe;
    public int distance;
    private int keyCursor;
    private int cardCursor;
    private boolean pairing;
    private int readType;
    private byte[] readUid;
    private int readUidType;
    private final Runnable pairTimeout = () -> {
        pairing = false;
        answer(0x1035, new byte[] {2});
    };
    private final Runnable readTimeout = () -> {
        readType = 0;
        answer(4133, new byte[] {1});
    };

    private static final Map<CarKeyDevice, KeyCardMemory> MEMORIES = new WeakHashMap<>();

    /** The key and card memory of this box (every box has one, from when it is put in range). */
    public static synchronized KeyCardMemory of(CarKeyDevice box) {
        return MEMORIES.computeIfAbsent(box, KeyCardMemory::new);
    }

    private KeyCardMemory(CarKeyDevice box) {
        this.box = box;
        box.on(4153, (d, p) -> keyRecord(keyCursor = 0));
        box.on(4154, (d, p) -> keyRecord(++keyCursor));
        box.on(0x1034, (d, p) -> new byte[] {1, PAIR_SECONDS, (byte) (keys.size() >= MAX_KEYS ? 1 : 0)});
        box.on(0x1035, (d, p) -> {
            if (keys.size() >= MAX_KEYS) {
                return new byte[] {0};
            }
            pairing = true;
            clock.removeCallbacks(pairTimeout);
            clock.postDelayed(pairTimeout, PAIR_SECONDS * 1000L);
            return null;
        });
        box.on(0x103d, (d, p) -> {
            pairing = false;
            clock.removeCallbacks(pairTimeout);
            return null;
        });
        box.on(0x103b, (d, p) -> {
            Key key = key(p[0]);
            if (key == null) {
                return new byte[] {0};
            }
            key.name = name(p, 1);
            return new byte[] {1};
        });
        box.on(0x1038, (d, p) -> {
            Key key = key(p[0]);
            if (key == null) {
                return new byte[] {0};
            }
            key.action = p[1];
            return new byte[] {1};
        });
        box.on(0x103e, (d, p) -> new byte[] {(byte) (keys.remove(key(p[0])) ? 1 : 0)});
        box.on(4159, (d, p) -> box.bit(8, 5, p[0] != 0));
        box.on(4160, (d, p) -> {
            distance = p[0];
            return new byte[] {1};
        });

        box.on(4120, (d, p) -> cardRecord(cardCursor = 0));
        box.on(4121, (d, p) -> cardRecord(++cardCursor));
        box.on(4132, (d, p) -> startReading(2));
        box.on(4118, (d, p) -> startReading(1));
        box.on(4129, (d, p) -> {
            readType = 0;
            clock.removeCallbacks(readTimeout);
            return new byte[] {1};
        });
        box.on(4119, (d, p) -> {
            if (readUid == null) {
                return new byte[] {3};
            }
            if (card(readUid) != null) {
                return new byte[] {2};
            }
            if (cards.size() >= MAX_CARDS) {
                return new byte[] {0};
            }
            Card card = addCard(readUidType, name(p, 0), readUid);
            readUid = null;
            return new byte[] {1, (byte) card.slot, (byte) card.state};
        });
        box.on(4130, (d, p) -> {
            Card card = card(p[0]);
            if (card == null) {
                return new byte[] {0};
            }
            card.name = name(p, 1);
            return new byte[] {1};
        });
        box.on(4131, (d, p) -> {
            Card card = card(p[0]);
            if (card == null) {
                return new byte[] {0};
            }
            if (p[1] == 0) {
                cards.remove(card);
            } else {
                card.state = p[1];
            }
            return new byte[] {1};
        });
        box.on(4140, (d, p) -> box.bit(8, 2, p[0] != 0));
        box.on(4135, (d, p) -> {
            vibrateOnSwipe = p[0] != 0;
            return new byte[] {1};
        });
    }

    // ---- the person at the car ----
    /** A button (its code) of a wireless remote is pressed near the box: while pairing, the box binds it. */
    public void pressRemoteKey(int code) {
        if (!pairing) {
            return;
        }
        pairing = false;
        clock.removeCallbacks(pairTimeout);
        Key key = null;
        for (Key k : keys) {
            if (k.code == code) {
                key = k;
            }
        }
        if (key == null) {
            key = addKey(code, "");
        }
        answer(0x1035, new byte[] {1, (byte) key.id});
    }

    /** A card with this uid is held to the box's reader: in read mode the box reads it (a stored card: it reads on). */
    public void presentCard(int... uidBytes) {
        byte[] uid = bytes(uidBytes);
        if (readType == 0) {
            return;
        }
        if (card(uid) != null) {
            answer(4128, new byte[] {2});
            return;
        }
        clock.removeCallbacks(readTimeout);
        readUid = uid;
        readUidType = readType;
        readType = 0;
        byte[] data = new byte[2 + uid.length];
        data[0] = 1;
        data[1] = (byte) uid.length;
        System.arraycopy(uid, 0, data, 2, uid.length);
        answer(4128, data);
    }

    /** Puts a key in the list as an earlier pairing left it. */
    public Key addKey(int code, String name) {
        int id = 0;
        while (key(id) != null) {
            id++;
        }
        Key key = new Key(id, code);
        key.name = name;
        keys.add(key);
        return key;
    }

    /** Puts a card in the list as an earlier adding left it. */
    public Card addCard(int type, String name, int... uid) {
        return addCard(type, name, bytes(uid));
    }

    private Card addCard(int type, String name, byte[] uid) {
        int slot = 0;
        while (card(slot) != null) {
            slot++;
        }
        Card card = new Card(slot, type, uid);
        card.name = name;
        cards.add(card);
        return card;
    }

    // ---- the box's answers ----
    private byte[] keyRecord(int i) {
        if (i >= keys.size()) {
            return new byte[] {0, -1};
        }
        Key key = keys.get(i);
        return record(i < keys.size() - 1, key.id, key.code, key.action, key.name);
    }

    private byte[] cardRecord(int i) {
        if (i >= cards.size()) {
            return new byte[] {0, -1};
        }
        Card card = cards.get(i);
        return record(i < cards.size() - 1, card.slot, card.state, card.type, card.name);
    }

    private static byte[] record(boolean more, int b1, int b2, int b3, String name) {
        byte[] data = new byte[14];
        data[0] = (byte) (more ? 1 : 0);
        data[1] = (byte) b1;
        data[2] = (byte) b2;
        data[3] = (byte) b3;
        byte[] text = name.getBytes(GB2312);
        System.arraycopy(text, 0, data, 4, Math.min(10, text.length));
        return data;
    }

    private byte[] startReading(int type) {
        readType = type;
        readUid = null;
        clock.removeCallbacks(readTimeout);
        clock.postDelayed(readTimeout, READ_SECONDS * 1000L);
        return new byte[] {1};
    }

    private Key key(int id) {
        for (Key key : keys) {
            if (key.id == id) {
                return key;
            }
        }
        return null;
    }

    private Card card(int slot) {
        for (Card card : cards) {
            if (card.slot == slot) {
                return card;
            }
        }
        return null;
    }

    private Card card(byte[] uid) {
        for (Card card : cards) {
            if (Arrays.equals(card.uid, uid)) {
                return card;
            }
        }
        return null;
    }

    private static String name(byte[] p, int from) {
        int end = from;
        while (end < from + 10 && end < p.length && p[end] != 0) {
            end++;
        }
        return new String(p, from, end - from, GB2312);
    }

    private static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private void answer(int cmd, byte[] data) {
        box.report(cmd, data);
    }
}
