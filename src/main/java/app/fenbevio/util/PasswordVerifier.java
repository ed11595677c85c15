package app.fenbevio.util;

import com.google.inject.Inject;
import com.lanraria.objectmodel.fenbeVio.PasswordInfo;
import com.lanraria.objectmodel.fenbeVio.UserInfo;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.SerializationException;
import com.lanraria.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordVerifier
{
    ITextSerializer serializer;
    BlackboardManagerInterface blackboard;
    Log log;

    @Inject
    public PasswordVerifier(ITextSerializer serializer, BlackboardManagerInterface blackboard, Log log)
    {
        this.serializer = serializer;
        this.blackboard = blackboard;
        this.log = log;
    }

    private String getPbkdf2Algorithm(String algorithm, String digest)
    {
        if (algorithm.equalsIgnoreCase("pbkdf2"))
        {
            if (digest.equalsIgnoreCase("sha1"))
            {
                return "PBKDF2withHmacSHA1";
            }
            else if (digest.equalsIgnoreCase("sha224"))
            {
                return "PBKDF2withHmacSHA224";
            }
            else if (digest.equalsIgnoreCase("sha256"))
            {
                return "PBKDF2withHmacSHA256";
            }
            else if (digest.equalsIgnoreCase("sha384"))
            {
                return "PBKDF2withHmacSHA384";
            }
            else if (digest.equalsIgnoreCase("sha512"))
            {
                return "PBKDF2withHmacSHA512";
            }
        }

        return null;
    }

    private boolean matchesPassword(String password, PasswordInfo passwordInfo)
    {
        String algorithm = getPbkdf2Algorithm(passwordInfo.algorithm, passwordInfo.digest);
        if (algorithm == null)
        {
            return false;
        }

        try
        {
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), passwordInfo.salt, passwordInfo.iterations, 8 * passwordInfo.key.length);
            byte[] hash = skf.generateSecret(spec).getEncoded();
            return Arrays.equals(hash, passwordInfo.key);
        }
        catch (NoSuchAlgorithmException e)
        {
            return false;
        }
        catch (InvalidKeySpecException e)
        {
            return false;
        }
    }

    private void closeQuietly(BlackboardInterface bbi)
    {
        try
        {
            bbi.close();
        }
        catch (Exception e)
        {
            // a failure while closing is ignored
        }
    }

    public String getMasterPassword()
    {
        String password = null;
        BlackboardInterface bbi = blackboard.Get(null);
        if (bbi != null)
        {
            try
            {
                password = (String) bbi.GetNValue("CtS.Security.MasterPassword");
            }
            finally
            {
                closeQuietly(bbi);
            }
        }
        else
        {
            log.d("LanraRia", 1000, "Blackboard interface not available");
        }
        return password;
    }

    public PasswordInfo getMasterPasswordInfo()
    {
        BlackboardInterface bbi = blackboard.Get(null);
        if (bbi != null)
        {
            try
            {
                return (PasswordInfo) serializer.Deserialize((String) bbi.GetNValue("CtS.Security.MasterPassword"), PasswordInfo.class);
            }
            catch (SerializationException e)
            {
                return null;
            }
            finally
            {
                closeQuietly(bbi);
            }
        }
        else
        {
            log.d("LanraRia", 1000, "Blackboard interface not available");
            return null;
        }
    }

    public int getUserRights(String userName, String passwordClear)
    {
        try (BlackboardInterface blackboard = this.blackboard.Get("StC.Security.Users."))
        {
            for (String key : blackboard.Keys())
            {
                try
                {
                    UserInfo ui = (UserInfo) serializer.Deserialize((String) blackboard.GetNValue(key), UserInfo.class);
                    if (ui.name.equalsIgnoreCase(userName))
                    {
                        if (matchesPassword(passwordClear, ui.passwordInfo))
                        {
                            return ui.rights;
                        }
                    }
                }
                catch (SerializationException e)
                {
                    // entries that cannot be deserialized are skipped
                }
            }
        }
        catch (Exception e)
        {
            // any failure grants no rights
        }
        return 0;
    }

    public boolean checkMasterPassword(String password)
    {
        PasswordInfo pwInfo = getMasterPasswordInfo();
        if (pwInfo != null)
        {
            return matchesPassword(password, pwInfo);
        }

        String mp = getMasterPassword();
        if (mp == null)
        {
            return true;
        }
        else
        {
            return mp.equals(password);
        }
    }
}
