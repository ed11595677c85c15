/*
 * Eleven kinds of status update. StatusUpdateInfo encodes its type with an enum serializer built
 * from these constants.
 */
package updater.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StatusUpdateType {
   Message,
   Downloading,
   DownloadingFailure,
   DownloadingSuccess,
   Installing,
   InstallingSuccess,
   InstallingFailure,
   InstallingAborted,
   AlreadyInstalled,
   UpdateAdded,
   UpdateRemoved;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
