/*
 * Declares Bouncy Castle object identifier constants for three policies and three extensions,
 * shared by any class that uses this interface.
 */
package oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface OidTable {
    ASN1ObjectIdentifier PolicyOid1 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.2");
    ASN1ObjectIdentifier PolicyOid2 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.3");
    ASN1ObjectIdentifier PolicyOid3 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.4");

    /**
     * The extension identifiers match the policy identifiers except for the second-to-last arc,
     * and their final arcs pair up as 2, 3 and 4.
     */
    ASN1ObjectIdentifier ExtensionOid1 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.2");
    ASN1ObjectIdentifier ExtensionOid2 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.3");
    ASN1ObjectIdentifier ExtensionOid3 = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.4");
}
