package app.fenbevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.objectmodel.fenbeVio.PasswordInfo;
import com.lanraria.objectmodel.fenbeVio.UserInfo;
import com.lanraria.util.Log;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordVerifierTest {
	private static PasswordInfo hash(String password) throws Exception {
		PasswordInfo info = new PasswordInfo();
		info.algorithm = "pbkdf2";
		info.digest = "sha256";
		info.iterations = 1000;
		info.salt = "0123456789abcdef".getBytes();
		info.key = SecretKeyFactory.getInstance("PBKDF2withHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), info.salt, info.iterations, 256)).getEncoded();
		return info;
	}

	@Test
	public void checksMasterPasswordAndUserRights() throws Exception {
		JsonTextSerializer serializer = JsonTextSerializer.CreateDefault();
		BlackboardManager blackboard = new BlackboardManager(RuntimeEnvironment.getApplication());
		blackboard.Set("CtS.Security.MasterPassword", serializer.Serialize(hash("master")));
		UserInfo user = new UserInfo();
		user.name = "Alice";
		user.passwordInfo = hash("alice-pw");
		user.rights = 7;
		blackboard.Set("StC.Security.Users.1", serializer.Serialize(user));

		PasswordVerifier verifier = new PasswordVerifier(serializer, blackboard, new Log(null));

		assertTrue(verifier.checkMasterPassword("master"));
		assertFalse(verifier.checkMasterPassword("Master"));
		assertEquals(7, verifier.getUserRights("alice", "alice-pw"));
		assertEquals(0, verifier.getUserRights("alice", "wrong"));
	}
}
