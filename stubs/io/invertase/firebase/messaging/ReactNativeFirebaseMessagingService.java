// Stand-in for @react-native-firebase/messaging's service, which hands pushes to its JavaScript
// handlers; none run here, so it is the real FirebaseMessagingService as it comes.
package io.invertase.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ReactNativeFirebaseMessagingService extends FirebaseMessagingService {}
