package oid;

import asn1.ObjectIdentifier;

public interface OidTable {
    /**
     * Interface fields are implicitly public static final. Policy and extension identifiers share
     * one arc and differ in the second-to-last component, 1 versus 3.
     */
    ObjectIdentifier PolicyOid1 = new ObjectIdentifier("1.2.392.200011.61.1.1.1.2");
    ObjectIdentifier PolicyOid2 = new ObjectIdentifier("1.2.392.200011.61.1.1.1.3");
    ObjectIdentifier PolicyOid3 = new ObjectIdentifier("1.2.392.200011.61.1.1.1.4");

    ObjectIdentifier ExtensionOid1 = new ObjectIdentifier("1.2.392.200011.61.1.1.3.2");
    ObjectIdentifier ExtensionOid2 = new ObjectIdentifier("1.2.392.200011.61.1.1.3.3");
    ObjectIdentifier ExtensionOid3 = new ObjectIdentifier("1.2.392.200011.61.1.1.3.4");
}
