package com.bridelin.movilizer.client.bluetooth;

import com.bridelin.util.StringUtils;

/**
 *
 * Decode a bluetooth URL.
 */
public final class BluetoothAddress {

    /**
     * Twelve characters with any ':' separators removed, e.g. "001122334455"; formatMac relies on
     * this length.
     */
    private String mac;
    /**
     * Text after the last ':' of the address part, or null when the URL gave no port.
     */
    private String servicePort;
    private boolean authenticate;
    private boolean authorize;
    private boolean encrypt;
    private boolean master;
    /**
     * -1 means no pin parameter was present; otherwise it holds the parsed four-character value.
     */
    private int pin = -1;
    private final String url;

    public BluetoothAddress(final String url) {
        super();
        try {
            if (StringUtils.isBlank(url)) {
                throw new Exception("Invalid Bluetooth address format " + url);
            }
            this.url = url;

            if (!url.startsWith("btspp://") && !url.startsWith("btl2cap://")) {
                throw new Exception("Invalid Bluetooth address format - protocol not supported: " + url);
            }

            final String[] parts = StringUtils.split(url, ";");

            if (parts == null || parts.length == 0) {
                throw new Exception("Invalid Bluetooth address format ");
            }

            mac = parseMac(parts);

            // name parameter, only validated
            getParameter("name", parts);

            // Each flag is true only when its parameter value is "true", ignoring case and
            // surrounding spaces; absent flags stay false.
            authenticate = parseFlag("authenticate", parts);
            authorize = parseFlag("authorize", parts);
            encrypt = parseFlag("encrypt", parts);
            master = parseFlag("master", parts);

            // pin parameter
            final String pinString = getParameter("pin", parts);

            if (pinString != null) {
                try {
                    // Length is checked before parsing, so a numeric value such as "12345" is
                    // still rejected.
                    if (pinString.length() != 4) {
                        throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: " + this.url);
                    }
                    pin = Integer.parseInt(pinString);
                } catch (final NumberFormatException e) {
                    throw new Exception("Invalid Bluetooth address format - PIN must consist of 4 digits: " + this.url);
                }
            }
        } catch (final Exception e) {
            // Rethrows the original checked Exception unchanged; the RuntimeException return type
            // only lets the statement compile as a throw.
            throw BluetoothAddress.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Returns the text after the last '=' in the first token starting with parameterName, or null
     * if no token matches; a matching token without '=' is an error.
     */
    private String getParameter(final String parameterName, final String[] tokens) throws Exception {
        String result = null;

        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith(parameterName)) {
                final int index = StringUtils.lastIndexOfChar(tokens[i], '=');
                if (index == -1) {
                    throw new Exception("Invalid Bluetooth address format - " + "invalid format for parameter: " + parameterName + " : " + url);
                }
                result = tokens[i].substring(index + 1, tokens[i].length());
                break;
            }
        }
        return result;
    }

    private String parseMac(final String[] tokens) throws Exception {
        String protocolAndAddress = null;

        // look for mac url
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith("btspp://") || tokens[i].startsWith("btl2cap://")) {
                protocolAndAddress = tokens[i];
                break;
            }
        }

        String address = null;
        int index = -1;
        if (protocolAndAddress.startsWith("btspp://")) {
            index = 8; // skip "btspp://";
        } else if (protocolAndAddress.startsWith("btl2cap://")) {
            index = "btl2cap://".length(); // skip "btl2cap://";
        }
        address = protocolAndAddress.substring(index, protocolAndAddress.length());

        if (address.length() < 12) {
            throw new Exception("Invalid Bluetooth address format - " + "mac address format not valid: " + address + " in Url: " + url);
        }

        // service port follows mac address
        // separated by ':'
        if (address.length() > 12) {
            // find the right separator character:
            // count the ':' characters, one or six of them are accepted
            int count = 0;
            for (int i = 0; i < address.length(); i++) {
                if (address.charAt(i) == ':') {
                    count++;
                }
            }
            // One ':' means a bare 12-digit address plus a port, and six mean a colon-separated
            // address plus a port, e.g. "00:11:22:33:44:55:3" has six, giving port "3" and address
            // "00:11:22:33:44:55".
            if (count == 1 || count == 6) { // use last occurrence of ':'
                final int lindex = StringUtils.lastIndexOfChar(address, ':');

                if (lindex < 0) {
                    throw new Exception("Invalid Bluetooth address format - separator for serviceport invalid: " + address + " in Url: " + url);
                }
                servicePort = address.substring(lindex + 1, address.length());
                address = address.substring(0, lindex);
            } else if (address.length() > 17) {
                throw new Exception("Invalid Bluetooth address format - separator character for service port invalid: " + address + " in Url: " + url);
            }
        }

        // cut ':' characters ?
        if (address.length() >= 17) {
            // Keeps the two characters before each separator: offsets 0, 3, 6, 9, 12 and 15 of a
            // 17-character address yield "001122334455".
            final StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                buffer.append(address.substring(i * 3, i * 3 + 2));
            }
            address = buffer.toString();
        } else if (address.length() != 12) {
            throw new Exception("Invalid Bluetooth address format - " + "mac address format invalid: " + address + " in Url: " + url);
        }

        return address;
    }

    /**
     * Same token lookup as getParameter, but returns false when the flag is absent or its value is
     * anything other than "true".
     */
    private static boolean parseFlag(final String parameterName, final String[] tokens) throws Exception {
        boolean result = false;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith(parameterName)) {
                final int lastOcc = StringUtils.lastIndexOfChar(tokens[i], '=');
                if (lastOcc == -1) {
                    throw new Exception("Illegal parameter format: " + tokens[i]);
                }

                String value = null;
                value = tokens[i].substring(lastOcc + 1, tokens[i].length());

                if (value != null && value.trim().equalsIgnoreCase("true")) {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Splits mac into six two-character fields and joins them with delimiter, which is left out
     * when blank; case is applied to the whole result, e.g. formatMac(":", true) gives
     * "00:11:22:33:44:55" in upper case.
     */
    public final String formatMac(final String delimiter, final boolean toUpperCase) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            final String field = mac.substring(i * 2, i * 2 + 2);
            if (!StringUtils.isBlank(delimiter) && i != 5) {
                buffer.append(field + delimiter);
            } else {
                buffer.append(field);
            }
        }
        return toUpperCase ? buffer.toString().toUpperCase() : buffer.toString().toLowerCase();
    }

    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("BluetoothAddress:\n");
        buffer.append("  MAC: " + mac + "\n");
        buffer.append("  MAC(:): " + this.formatMac("-", true) + "\n");
        buffer.append("  MAC(-): " + this.formatMac(":", false) + "\n");
        buffer.append("  ServicePort: " + servicePort + "\n");
        buffer.append("  Authenticate: " + authenticate + "\n");
        buffer.append("  Authorize: " + authorize + "\n");
        buffer.append("  Encrypt: " + encrypt + "\n");
        buffer.append("  Master: " + master + "\n");
        buffer.append("  Pin: " + pin + "\n");
        return buffer.toString();
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // The cast to T is erased, so the throwable is thrown as its real type without the
        // compiler requiring it to be declared.
        throw (T) throwable;
    }
}
