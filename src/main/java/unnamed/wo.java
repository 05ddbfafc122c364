package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

/** A notification action, handed on to androidx.core's NotificationCompat.Action. */
public final class wo {
  final NotificationCompat.Action action;

  public wo(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras,
      RemoteInput[] remoteInputs, boolean allowGeneratedReplies, int semanticAction,
      boolean showsUserInterface, boolean isContextual) {
    NotificationCompat.Action.Builder builder =
        new NotificationCompat.Action.Builder(icon, title, intent)
            .addExtras(extras)
            .setAllowGeneratedReplies(allowGeneratedReplies)
            .setSemanticAction(semanticAction)
            .setShowsUserInterface(showsUserInterface)
            .setContextual(isContextual);
    if (remoteInputs != null) {
      for (RemoteInput input : remoteInputs) builder.addRemoteInput(input);
    }
    this.action = builder.build();
  }
}
