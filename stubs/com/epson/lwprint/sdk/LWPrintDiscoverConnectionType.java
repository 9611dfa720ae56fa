// Stand-in for the label printer's SDK: the connections that discovery searches.
package com.epson.lwprint.sdk;

public enum LWPrintDiscoverConnectionType {
    ConnectionTypeAll
}
