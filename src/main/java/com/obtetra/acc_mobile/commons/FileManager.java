package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.obtetra.acc_mobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages image files that should be stored on the external device
 *
 * getImageFileToSave: for storing image files in the public pictures directory
 * getImageFileToSaveTemp: for storing temp files (old ones are removed automatically)
 */

public class FileManager {

  /**
   * Timestamp folders in the external cache older than 24 hours are deleted the next time
   * getImageFileToSaveTemp runs.
   */
  private static final int TEMP_FILE_TO_BE_DELETED_AFTER_HOURS = 24;
  private static final String FILE_IMAGE_GALLERY_NAME_PREFIX = "videoImage";


  /**
   * Checks if it is possible to read/write from/to current external storage device
   * @param context current Context
   * @return false if there is no external storage or its not possible to write to it now
   */
  private static boolean checkExternalStorage(Context context) {
    // Only MEDIA_MOUNTED allows writing. Read-only and every other state show a toast and return
    // false.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      return true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can read the media, but not write it
      Toast.makeText(context, "Check external storage (access is read-only)", Toast.LENGTH_SHORT).show();
      return false;
    } else {
      // Something wrong with the external storage
      Toast.makeText(context, "Check external storage", Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  /**
   * Works recursively to delete all files in a path
   * @param fileOrDirectory folder to delete
   */
  private static void deleteFileRecursive(File fileOrDirectory) {
    // Children are deleted first because File.delete fails on a non-empty directory.
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        deleteFileRecursive(child);
    fileOrDirectory.delete();
  }

  /**
   * Removes all the sub directories under a given path that are older than the given date
   * @param path Hardware path to remove the directories from
   * @param noEarlierThen only directories that were modified before the given date will be deleted
   * @return how many directories were deleted
   */
  private static int removeDirectoriesInPathOlderThanDate(File path, Date noEarlierThen) {
    // Only directories whose lastModified is before the cutoff are removed; plain files in path
    // are left alone.
    int numberDirectoriesRemoved = 0;
    File timestampFolders[] = path.listFiles();
    for (File timeStampFolder : timestampFolders) {
      if (timeStampFolder.isDirectory()) {
        if (timeStampFolder.lastModified() < noEarlierThen.getTime()) {
          deleteFileRecursive(timeStampFolder);
          numberDirectoriesRemoved++;
        }
      }
    }
    return numberDirectoriesRemoved;
  }

  /**
   * Removes folders older then an Xnumber of hours (defined in the const TEMP_FILE_TO_BE_DELETED_AFTER_HOURS)
   * @param path additional hard disk path to clean
   */
  private static void freeSpaceIfNecessary(File path){
    // 1000 * 60 * 60 = 3,600,000 ms per hour. 24 hours puts the cutoff 86,400,000 ms before now.
    long millisecondsPerHour = 1000 * 60 * 60;
    long currentTimestamp = new Date().getTime();
    long noEarlierThen = currentTimestamp - TEMP_FILE_TO_BE_DELETED_AFTER_HOURS * millisecondsPerHour;
    removeDirectoriesInPathOlderThanDate(path, new Date(noEarlierThen));
  }

  /**
   * Call the Application Context to get the correspond file to save to external storage filed the PICTURES
   * @return the file to save to
   */
  public static File getImageFileToSave(final Context context) {
    // Returns null when storage is not writable, so callers must check the result.
    if (!checkExternalStorage(context))
      return null;

    // Get the directory for the user's public pictures directory.
    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    // Add application directory
    File file_directory = new File(path, context.getString(R.string.app_directory));

    // Create the directory if it is not present yet
    file_directory.mkdirs();

    //get the current date
    Date date =new Date();
    //this formats the date as yyyyMMddHHmmss
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    String strDate = sdf.format(date);

    // The name is "videoImage", a 14-digit timestamp, then ".png". Two saves within the same
    // second get the same name.
    final File file = new File( file_directory, FILE_IMAGE_GALLERY_NAME_PREFIX + strDate + ".png");

    //MediaScannerConnection is to scan new files so that
    //they can be viewed from gallery
    MediaScannerConnection.scanFile(context,
            new String[] { file.toString() }, null,
            new MediaScannerConnection.OnScanCompletedListener() {
              // After the scan, ACTION_MEDIA_MOUNTED is broadcast for the app directory so gallery
              // apps refresh.
              public void onScanCompleted(String path, Uri uri) {
                context.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file_directory)));
              }
            });

    return file;
  }

  /**
   * Call the Application Context to get the correspond temp file to save to the external cache directory
   * @param context Application Context
   * @return the file to save to
   */
  public static File getImageFileToSaveTemp(Context context) {
    // Returns null when storage is not writable.
    if (Boolean.FALSE.equals(checkExternalStorage(context)))
      return null;

    // Get the cache temp directory for the application
    File path = context.getExternalCacheDir();

    // Remove old folders from the directory if necessary
    freeSpaceIfNecessary(path);

    //get the current date
    Date date = new Date();
    //this formats the date as yyyyMMddHHmmss
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    String strDate = sdf.format(date);

    // Create the directory if it is not present yet
    File file_directory = new File(path, strDate);
    // Pruning runs before this folder is created, so the new folder is never removed by it. Each
    // second gets its own folder, so the fixed file name below does not collide with files from
    // earlier seconds.
    file_directory.mkdirs();

    return new File( file_directory,
              context.getString(R.string.app_name) + "_" +
              context.getString(R.string.event_viewport_image_share) + ".png");
  
  }
}
