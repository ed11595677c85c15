/*
 * Lists the algorithm constants that DownloadInfo's enum serializer reads and writes by name.
 */
package updater.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ChecksumAlgorithm
{
    None,
    Md5,
    Sha1,
    Sha256,
    Sha384,
    Sha512;

    private static final EnumEntries<ChecksumAlgorithm> entries = EnumEntriesKt.enumEntries(values());
}//end ChecksumAlgorithm.
