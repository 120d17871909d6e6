/*
 * Receives the outcome of a manifest load: a finished TiledStreamManifest, an error bundle, or a
 * cancellation, each with timing values.
 */
package com.obtetra.acc_mobile.player;

import com.obtetra.acc_mobile.exception.ErrorBundle;

public interface ManifestListener {
  void onLoadCompleted(TiledStreamManifest manifest, long elapsedRealtimeMs, long loadDurationMs);

  void onLoadError(long elapsedRealtimeMs, long loadDurationMs, ErrorBundle errorBundle);

  void onLoadCanceled(long elapsedRealtimeMs, long loadDurationMs, boolean released);
}
