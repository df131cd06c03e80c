package com.altarel.IMP.device.cloud;

import android.content.Context;
import android.util.Xml;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps account names in an app-private XML file. Entries are unique by exact, case-sensitive
 * match.
 */
public class KnownUsersStore
{
    public class KnownUser
    {

        /**
         * Constructor.
         *
         * @param accountName user's account name. This is also the user ID.
         */
        KnownUser(String accountName)
        {
            account = accountName;
        }

        // Data fields.
        public String account; // user account name, acts as identifying user
    }

    /**
     * Null or empty names are ignored.
     */
    public void addKnownUser(String user)
    {
        // Make sure the user is not empty
        if(user != null && !user.isEmpty() )
        {
            addIfAbsent( new KnownUser(user), LIST_OF_KNOWN_USERS_FILE_AND_PATH );
        }
    }

    /**
     * Add the specified known user to the list, if there is not already a matching
     * user in the list.
     */
    private void addIfAbsent( KnownUser newKnownUser, String filepath)
    {
        // loadList returns null for a missing or unreadable file. A missing file starts an empty
        // list; an existing file that cannot be read is left as it is and nothing is saved.
        List<KnownUser> userList = loadList(filepath);
        if (userList == null)
        {
            if (AppContext.getInstance().getApplicationContext().getFileStreamPath(filepath).exists())
            {
                return;
            }
            userList = new ArrayList<KnownUser>();
        }
        boolean isInList = false;
        for (int userIndex=0; userIndex<userList.size(); userIndex++)
        {
            KnownUser knownUser = userList.get(userIndex);
            if (newKnownUser.account.equals(knownUser.account))
            {
                isInList = true;
                break;
            }
        }
        // The file is written only when a user was added.
        if (isInList == false)
        {
            userList.add(newKnownUser);
            saveList(filepath, userList);
        }
    }

    private void saveList(String filename, List<KnownUser> userList)
    {
        Context ctx = AppContext.getInstance().getApplicationContext();
        try
        {
            // MODE_PRIVATE replaces the whole file. Failures are only printed, so the caller is
            // not told.
            FileOutputStream fos = ctx.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            writeXml(fos, userList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private static void writeXml(FileOutputStream fos,
            List<KnownUser> userList) throws Exception
    {
        if (userList != null)
        {
            // Output is a string-array root with one user element per account, in list order and
            // without indentation. loadList relies on this and reads every root child as a user.
            XmlSerializer s = android.util.Xml.newSerializer();
            s.setOutput(fos, "UTF-8"); //$NON-NLS-1$
            s.startDocument(null, true);
            s.startTag("", "string-array");
            s.attribute("", "name", "listOfKnownUsers");
            for (int i = 0; i < userList.size(); i++)
            {
                s.startTag("", "user");
                s.text(userList.get(i).account);
                s.endTag("", "user");
            }
            s.endTag("", "string-array");
            s.endDocument();
            s.flush();
            fos.close();
        }

    }

    /**
     * Read known users from XML file, if file exists.
     */
    private List<KnownUser> loadList(String filepath)
    {
        Context ctx = AppContext.getInstance().getActivity();
        List<KnownUser> results = null;
        try
        {
            // Any exception, including a missing file or a child with no text, is logged and gives
            // null.
            FileInputStream fin = ctx.openFileInput(filepath);
            InputStreamReader isr = new InputStreamReader(fin);
            // available() is taken as the whole file length.
            char[] inputBuffer = new char[fin.available()];
            // the byte count may exceed the char count, so use only what was read
            int charsRead = isr.read(inputBuffer);
            String xmlDoc = new String(inputBuffer, 0, Math.max(charsRead, 0));
            isr.close();
            fin.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    xmlDoc.getBytes("UTF-8"));
            DocumentBuilderFactory domfactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = domfactory.newDocumentBuilder();
            Document doc = builder.parse(bais);
            doc.getDocumentElement().normalize();
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            results = new ArrayList<KnownUser>();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                results.add(new KnownUser(node.getFirstChild().getNodeValue()));
            }
        }
        catch (Exception e)
        {
            TagLogger.error(TAG, "openXmlFileToParse error : " + e.getMessage());
            results = null;
        }
        return results;

    }

    private static final String TAG = "RP-GenericUserAccountListing";
    private static final String LIST_OF_KNOWN_USERS_FILE_AND_PATH = "ListOfKnownUsers8.xml"; 
}
