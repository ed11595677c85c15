package app.oid;

import j3.v_2;

public interface ObjectIdentifiers {
   /**
    * Constants are created once, when the interface is first initialized, and are shared by all
    * users; each string is a dotted object identifier under the 1.3.14 arc.
    */
   v_2 md4WithRsa = new v_2("1.3.14.3.2.2");
   v_2 md5WithRsa = new v_2("1.3.14.3.2.3");
   v_2 md4WithRsaEncryption = new v_2("1.3.14.3.2.4");
   v_2 desEcb = new v_2("1.3.14.3.2.6");
   v_2 desCbc = new v_2("1.3.14.3.2.7");
   v_2 desOfb = new v_2("1.3.14.3.2.8");
   v_2 desCfb = new v_2("1.3.14.3.2.9");
   v_2 desEde = new v_2("1.3.14.3.2.17");
   v_2 idSha1 = new v_2("1.3.14.3.2.26");
   v_2 dsaWithSha1 = new v_2("1.3.14.3.2.27");
   v_2 sha1WithRsa = new v_2("1.3.14.3.2.29");
   v_2 elGamalAlgorithm = new v_2("1.3.14.7.2.1.1");
}
