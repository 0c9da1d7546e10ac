/*
 * Keeps the pairing config encrypted at rest. An AES key held in the Android Keystore under a
 * fixed alias encrypts the JSON with AES-GCM, and the IV and ciphertext are stored as Base64 in a
 * private preferences entry. save and load both get or create the key through key(). Writes go
 * through a synchronized helper that tries to restore the previous value if the commit fails.
 */
package com.elritec.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault {
 static final String ALIAS = "KosmoRemoteOwnerV1";
 /**
  * Returns the existing entry for the alias when there is one; otherwise generates an AES key
  * limited to GCM with no padding and stores it under that alias.
  */
 static SecretKey key() throws Exception {
  KeyStore store = KeyStore.getInstance("AndroidKeyStore");
  store.load(null);
  if (store.containsAlias(ALIAS)) return (SecretKey)
   store.getKey(ALIAS, null);
  KeyGenerator generator = KeyGenerator.getInstance(
   KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
  generator.init(new KeyGenParameterSpec.Builder(ALIAS,
   KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
   .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
   .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
  return generator.generateKey();
 }
 static void save(Context context, JSONObject value) throws Exception {
  Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
  // No IV is supplied, so the cipher chooses one on each save, and that IV has to be stored next
  // to the ciphertext.
  cipher.init(Cipher.ENCRYPT_MODE, key());
  JSONObject wrapped = new JSONObject();
  wrapped.put("iv", Base64.encodeToString(cipher.getIV(),
   Base64.NO_WRAP));
  wrapped.put("data", Base64.encodeToString(
   cipher.doFinal(value.toString().getBytes("UTF-8")),
   Base64.NO_WRAP));
  writeConfig(context, wrapped.toString());
 }
 /**
  * Returns null when nothing is stored. Data that is altered or was written under another key
  * makes doFinal throw, because GCM checks the 128-bit tag.
  */
 static JSONObject load(Context context) throws Exception {
  String stored = context.getSharedPreferences("owner",
   Context.MODE_PRIVATE).getString("config", null);
  if (stored == null) return null;
  JSONObject wrapped = new JSONObject(stored);
  Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
  cipher.init(Cipher.DECRYPT_MODE, key(),
   new GCMParameterSpec(128, Base64.decode(
    wrapped.getString("iv"), Base64.NO_WRAP)));
  return new JSONObject(new String(cipher.doFinal(
   Base64.decode(wrapped.getString("data"), Base64.NO_WRAP)),
   "UTF-8"));
 }
 /**
  * Synchronized so that concurrent save and clear calls cannot interleave between reading the
  * previous value and committing. A null value removes the entry.
  */
 private static synchronized void writeConfig(Context context, String value)
  throws Exception {
  SharedPreferences preferences = context.getSharedPreferences("owner",
   Context.MODE_PRIVATE);
  String previous = preferences.getString("config", null);
  SharedPreferences.Editor editor = preferences.edit();
  if (value == null) editor.remove("config"); else editor.putString("config", value);
  // commit writes synchronously and reports failure. The result of the rollback commit is not
  // checked, and the error is thrown either way.
  if (!editor.commit()) {
   SharedPreferences.Editor restore = preferences.edit();
   if (previous == null) restore.remove("config"); else restore.putString("config", previous);
   restore.commit();
   throw new Exception("Could not save pairing changes. Free some storage and try again.");
  }
 }
 static void clear(Context context) throws Exception { writeConfig(context, null); }
}
