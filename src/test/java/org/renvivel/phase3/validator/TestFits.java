package org.renvivel.phase3.validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes small FITS files for the tests: headers of "KEY=value" cards (a string value in quotes,
 * as 'text'), padded to 2880-byte blocks, and binary tables of one string column.
 */
public final class TestFits {

    private TestFits() {
    }

    /** A header block from cards "KEY=value" (or "KEY" alone, for COMMENT and HISTORY). */
    public static byte[] header(String... cards) {
        StringBuilder sb = new StringBuilder();
        for (String c : cards) {
            int eq = c.indexOf('=');
            String card;
            if (eq < 0 || c.startsWith("COMMENT") || c.startsWith("HISTORY")) {
                card = c;
            } else {
                String key = c.substring(0, eq).trim();
                String value = c.substring(eq + 1).trim();
                String v = value.startsWith("'") ? String.format("%-20s", value) : String.format("%20s", value);
                card = String.format("%-8s= %s", key, v);
            }
            sb.append(String.format("%-80s", card));
        }
        sb.append(String.format("%-80s", "END"));
        return pad(sb.toString().getBytes(StandardCharsets.US_ASCII), (byte) ' ');
    }

    /** A primary HDU without data, with the given cards after the mandatory ones. */
    public static byte[] primary(String... cards) {
        return header(concat(new String[] {"SIMPLE=T", "BITPIX=8", "NAXIS=0", "EXTEND=T"}, cards));
    }

    /** A binary table of one string column, with the given cards after the mandatory ones. */
    public static byte[] stringTable(String extname, String column, String[] rows, String... cards) {
        int width = 1;
        for (String r : rows) {
            width = Math.max(width, r.length());
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String r : rows) {
            byte[] b = String.format("%-" + width + "s", r).getBytes(StandardCharsets.US_ASCII);
            data.write(b, 0, b.length);
        }
        String[] mandatory = {"XTENSION='BINTABLE'", "BITPIX=8", "NAXIS=2", "NAXIS1=" + width,
            "NAXIS2=" + rows.length, "PCOUNT=0", "GCOUNT=1", "TFIELDS=1", "TTYPE1='" + column + "'",
            "TFORM1='" + width + "A'", "EXTNAME='" + extname + "'"};
        byte[] h = header(concat(mandatory, cards));
        byte[] d = pad(data.toByteArray(), (byte) 0);
        byte[] hdu = new byte[h.length + d.length];
        System.arraycopy(h, 0, hdu, 0, h.length);
        System.arraycopy(d, 0, hdu, h.length, d.length);
        return hdu;
    }

    /**
     * A binary table without rows, of the columns {TTYPE, TFORM} (TFORM "rT", T one of LBIJKEDA),
     * with the given cards after the mandatory ones.
     */
    public static byte[] emptyTable(String extname, String[][] columns, String... cards) {
        String sizes = "L1B1I2J4K8E4D8A1";
        String[] mandatory = new String[8 + 2 * columns.length];
        int width = 0;
        for (int i = 0; i < columns.length; i++) {
            String form = columns[i][1];
            char type = form.charAt(form.length() - 1);
            int repeat = form.length() > 1 ? Integer.parseInt(form.substring(0, form.length() - 1)) : 1;
            width += repeat * (sizes.charAt(sizes.indexOf(type) + 1) - '0');
            mandatory[8 + 2 * i] = "TTYPE" + (i + 1) + "='" + columns[i][0] + "'";
            mandatory[9 + 2 * i] = "TFORM" + (i + 1) + "='" + form + "'";
        }
        String[] first = {"XTENSION='BINTABLE'", "BITPIX=8", "NAXIS=2", "NAXIS1=" + width, "NAXIS2=0",
            "PCOUNT=0", "GCOUNT=1", "TFIELDS=" + columns.length};
        System.arraycopy(first, 0, mandatory, 0, first.length);
        return header(concat(concat(mandatory, new String[] {"EXTNAME='" + extname + "'"}), cards));
    }

    /** Writes the HDUs, one after the other, to the file. */
    public static File write(File f, byte[]... hdus) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] h : hdus) {
                out.write(h);
            }
        }
        return f;
    }

    private static byte[] pad(byte[] b, byte filler) {
        int n = (b.length + 2879) / 2880 * 2880;
        byte[] p = new byte[n];
        java.util.Arrays.fill(p, filler);
        System.arraycopy(b, 0, p, 0, b.length);
        return p;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
