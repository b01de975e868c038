package com.bridelin.movilizer.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.movilizer.client.android.app.AppTest;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

/**
 * The rules of the script interpreter (com.bridelin.script.ScriptInterpreter) that the L7 forms
 * rest on, run by the menu's host MainMenuRunner for a form the started app stores. Opcodes in
 * hex: 14 add, 17 divide, 18/19 integer quotient/remainder, e5 round, eb concatenate, ea substring,
 * dc part after n separators, d5 format, d6 strip zeros, db split, ec size, ed decimal places, ff
 * merge by sum, 09 table, 0a null, 02 assign, 0c temporary variable, 13 return, d0/d2 format
 * date/time, d1 parse, f7 weekday, d8/da SHA-1/SHA-256, d4/d3 seal/open "salt#data", 90 slot of a
 * password.
 */
public class ScriptRulesTest extends AppTest {

    private MainMenuRunner runner;

    /** Starts the app and builds the host for a stored form, with the password its format needs. */
    private void host(final long muid) {
        app.start();
        assertTrue(app.screenText(), app.waitFor("Scripts (", 30000));
        final ManagerFactory managers = app.managers();
        managers.setSlotKey(1, "open sesame");
        final Movelet movelet = managers.getDataAccess().getChannel(muid).getHeader();
        movelet.decodeBody(managers.getSpiFactory().getCrypto());
        runner = new MainMenuRunner(managers, managers.createCipher(movelet), movelet, false);
    }

    /** A text literal. */
    private static String t(final String text) {
        final byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        return String.format("08%04x", utf.length) + HexFormat.of().formatHex(utf);
    }

    /** A number literal. */
    private static String n(final long value) {
        return String.format("04%016x", value);
    }

    private String text(final String hex) throws Exception {
        return runner.evaluateText(HexFormat.of().parseHex(hex));
    }

    /** Runs a function without parameters: its statements, then the return of the value. */
    private Object call(final String statements, final String value) {
        return runner.callFunction(HexFormat.of().parseHex("00" + statements + "13" + value), new Object[0]);
    }

    /** Arithmetic, strings, tables, dates, hashes and the movelet cipher follow their rules. */
    @Test
    public void valuesFollowTheirRules() throws Exception {
        host(3607);
        // arithmetic: division is decimal, 24/25 truncate, a zero divisor gives nothing, two
        // longs stay exact (and wrap), a text operand makes it decimal, rounded to 7 places
        // where they fit; places are counted in exponent notation too
        assertEquals("3.5", text("17" + n(7) + n(2)));
        assertEquals("0.3333333", text("17" + n(1) + n(3)));
        assertNull(call("", "17" + n(1) + n(0)));
        assertEquals("1700000000005.0", text("14" + n(1700000000000L) + t("5")));
        assertEquals(5L, runner.evaluateLong(HexFormat.of().parseHex("ed" + "0b"
                + String.format("%016x", Double.doubleToLongBits(0.00012)))));
        assertEquals("-3", text("18" + n(-7) + n(2)));
        assertEquals("-1", text("19" + n(-7) + n(2)));
        assertEquals("", text("18" + n(5) + n(0)));
        assertEquals(Long.MIN_VALUE, runner.evaluateLong(HexFormat.of().parseHex("14" + n(1L << 62) + n(1L << 62))));
        assertEquals("3.0", text("14" + n(1) + t("2")));
        assertEquals("0.3", text("14" + "0b" + String.format("%016x", Double.doubleToLongBits(0.1))
                + "0b" + String.format("%016x", Double.doubleToLongBits(0.2))));
        assertEquals("3 -3", text("eb" + "e5" + t("2.5") + "eb" + t(" ") + "e5" + t("-2.5")));
        // strings
        assertEquals("cri", text("ea" + t("scripts") + n(1) + n(4)));
        assertEquals("b", text("dc" + t("a,b,c") + t(",") + n(1)));
        assertEquals("1.01", text("d5" + t("0.00") + t("1.005")));
        assertEquals("7", text("d6" + t("007")));
        // tables: a split keeps the empty last part, and an empty separator splits nothing; sums
        // merge as text; assigning null to the only key of a table removes the table too
        assertEquals("3", text("ec" + "db" + t("a,b,") + t(",")));
        assertEquals("1", text("ec" + "db" + t("abc") + t("")));
        assertEquals("5.0", String.valueOf(call("02" + "ff" + "09" + "01" + t("a") + "01" + n(2) + "00"
                + "09" + "01" + t("a") + "01" + n(3) + "01" + t("c") + "01" + n(4) + "00" + "0c0001" + "00",
                "0c0001" + "01" + t("a") + "00")));
        assertNull(call("02" + n(1) + "0c0001" + "01" + t("a") + "01" + t("b") + "00"
                + "02" + "0a" + "0c0001" + "01" + t("a") + "01" + t("b") + "00", "0c0001" + "00"));
        // dates and hashes
        assertEquals("1970-01-01 01:02:03", text("eb" + "d0" + n(0) + t("UTC") + "0700" + "eb" + t(" ")
                + "d2" + n(3723000) + t("UTC") + "0700"));
        assertEquals(1577934245000L, runner.evaluateLong(HexFormat.of().parseHex("d1" + t("2020-01-02T03:04:05Z"))));
        assertEquals(5L, runner.evaluateLong(HexFormat.of().parseHex("f7" + t("1970-01-01"))));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", text("d8" + t("abc")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", text("da" + t("abc")));
        // "salt#data" with the form's cipher; the password's slot
        final String sealed = text("d4" + t("hi"));
        assertNotEquals("6869", sealed.substring(sealed.indexOf('#') + 1));
        assertEquals("hi", text("d3" + t(sealed)));
        assertEquals("1 -1", text("eb" + "90" + t("open sesame") + "eb" + t(" ") + "90" + t("nothing")));
    }

    /** A bad opcode, statement, target, table or argument raises its error. */
    @Test
    public void badOpcodesAndArgumentsRaise() {
        host(3600);
        for (String[] bad : new String[][] {
                {"001303", "Invalid Opcode: 3"},
                {"0001", "Unknown Assignment 0: 1"},
                {"0002" + n(1) + "0f", "var assignment  15"},
                {"0013" + "09" + "02", "END or PARA: 2"},
                {"0013" + "ea" + t("abc") + n(2) + n(9), "begin 2, end 9, length 3"}}) {
            try {
                runner.callFunction(HexFormat.of().parseHex(bad[0]), new Object[0]);
                fail(bad[1]);
            } catch (RuntimeException e) {
                assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(bad[1]));
            }
        }
        try {
            runner.callFunction(HexFormat.of().parseHex("00" + "13" + n(1)), new Object[] {1L});
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Cannot call function: Illegal number of parameters: 1!=0", e.getMessage());
        }
    }
}
