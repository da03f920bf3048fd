package com.cyvivik.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyring and record encryption. The keyring file holds a random 256-bit record key wrapped with
 * AES-GCM under a key derived from the master password (PBKDF2, random salt). Each record file is
 * the record's XML encrypted with AES-GCM under the record key, its id bound as associated data.
 * Status results are 0 on success.
 */
public class TpCrypt {

	private static final int ITERATIONS = 100000;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final String SYMBOLS = "!#$%&()*+,-./:;<=>?@[]^_{|}~";

	private final SecureRandom random = new SecureRandom();
	/** Keyring file in use */
	private String keyringFile;
	/** Keyring file content: iterations, salt and the wrapped record key */
	private byte[] keyringData;
	/** Unwrapped record key; null while locked */
	private byte[] recordKey;

	/** Selects the keyring file and forgets any key in memory. */
	protected long tpcryptInit(boolean enabled, String keyringFile) {
		tpcryptDown();
		this.keyringFile = keyringFile;
		return 0;
	}

	/** Forgets the keyring and the record key. */
	protected long tpcryptDown() {
		tpcryptKeyringClose();
		return 0;
	}

	/** Reads the keyring file into memory. */
	public long tpcryptKeyringOpen() {
		try {
			keyringData = readFile(keyringFile);
			return 0;
		} catch (IOException e) {
			keyringData = null;
			return 1;
		}
	}

	/** Unwraps the record key with the password; a wrong password leaves the keyring locked. */
	public long tpcryptKeyringUnlock(String password) {
		recordKey = null;
		if (keyringData == null || password == null)
			return 1;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(keyringData));
			int iterations = in.readInt();
			byte[] salt = new byte[SALT_LENGTH];
			in.readFully(salt);
			byte[] wrapped = new byte[in.available()];
			in.readFully(wrapped);
			recordKey = decrypt(deriveKey(password, salt, iterations), wrapped, null);
			return 0;
		} catch (IOException | GeneralSecurityException e) {
			return 2;
		}
	}

	/**
	 * Wraps the record key under the new password. An unlocked keyring keeps its record key, so
	 * every record still opens; otherwise a new record key is made.
	 */
	public long tpcryptKeyringCreateOrChange(String password) {
		if (recordKey == null) {
			recordKey = new byte[32];
			random.nextBytes(recordKey);
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			random.nextBytes(salt);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(ITERATIONS);
			out.write(salt);
			out.write(encrypt(deriveKey(password, salt, ITERATIONS), recordKey, null));
			keyringData = bytes.toByteArray();
			return 0;
		} catch (IOException | GeneralSecurityException e) {
			return 1;
		}
	}

	/** Writes the keyring in memory to its file. */
	public long tpcryptKeyringSave() {
		if (keyringData == null || keyringFile == null)
			return 1;
		try {
			writeFile(keyringFile, keyringData);
			return 0;
		} catch (IOException e) {
			return 2;
		}
	}

	/** Drops the keyring and the record key from memory. */
	public long tpcryptKeyringClose() {
		if (recordKey != null)
			Arrays.fill(recordKey, (byte) 0);
		recordKey = null;
		keyringData = null;
		return 0;
	}

	/** Encrypts len bytes of buf into file, bound to the record id. */
	public long tpcryptEncryptToFile(String id, byte[] buf, int len, String file, boolean overwrite)
			throws IOException {
		if (recordKey == null)
			return 1;
		try {
			writeFile(file, encrypt(recordKey, Arrays.copyOf(buf, len), id));
			return 0;
		} catch (GeneralSecurityException e) {
			return 2;
		}
	}

	/**
	 * Decrypts file, bound to the record id, into buf and puts the plaintext size in size[0]; a null
	 * buf only reports the size. A file that does not decrypt gives size 0 and a non-zero status.
	 */
	public long tpcryptDecryptFromFile(String id, String file, byte[] buf, int[] size) {
		size[0] = 0;
		if (recordKey == null)
			return 1;
		try {
			byte[] plain = decrypt(recordKey, readFile(file), id);
			if (buf != null)
				System.arraycopy(plain, 0, buf, 0, Math.min(buf.length, plain.length));
			size[0] = plain.length;
			return 0;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			return 2;
		}
	}

	/** A password of the given length drawn with SecureRandom from the chosen classes only. */
	public String tpcryptGeneratePassword(int length, boolean lower, boolean upper, boolean digits,
			boolean symbols) {
		String chars = (lower ? LOWER : "") + (upper ? UPPER : "") + (digits ? DIGITS : "")
				+ (symbols ? SYMBOLS : "");
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < length && chars.length() > 0; i++)
			password.append(chars.charAt(random.nextInt(chars.length())));
		return password.toString();
	}

	private static byte[] deriveKey(String password, byte[] salt, int iterations)
			throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}

	/** Returns the IV followed by the AES-GCM ciphertext and tag. */
	private byte[] encrypt(byte[] key, byte[] plain, String id) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		if (id != null)
			cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
		byte[] sealed = cipher.doFinal(plain);
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return out;
	}

	private static byte[] decrypt(byte[] key, byte[] data, String id) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(128, data, 0, IV_LENGTH));
		if (id != null)
			cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static byte[] readFile(String file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(String file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
