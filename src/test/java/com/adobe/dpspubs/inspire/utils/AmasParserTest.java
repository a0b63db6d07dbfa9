/*
 * Feeds hand-written permission JSON through the AmasParser from the application graph and checks
 * the MasterAccount and PreflightPublication lists it builds. parse swaps single quotes for double
 * ones so fixtures fit in Java strings without escapes, then reads their UTF-8 bytes. The tests
 * pin which entries are kept, how permission arrays of mixed types are filtered, what an
 * unexpected first field does, and that malformed JSON surfaces as IOException.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AmasParser: the accounts, permissions and projects of the preview app's permissions answer. */
@RunWith(RobolectricTestRunner.class)
public class AmasParserTest {

    private List<MasterAccount> parse(String json) throws IOException {
        AmasParser parser = MainApplication.getApplication().getApplicationGraph().get(AmasParser.class);
        // Every single quote is swapped, so a fixture value can never contain an apostrophe.
        return parser.parsePermissionResponse(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsAccountsPermissionsAndProjects() throws Exception {
        // m1 carries nested unknown objects and arrays, mixed-type permissions and one publication
        // without an id; m2 has no title; m3 has a title and an empty publications array.
        List<MasterAccount> accounts = parse("{'masters':["
                + "{'id':'m1','extra':{'a':[1,{'b':2}]},'title':'Publisher','permissions':['producer_preview',3,true,null,'master_admin'],"
                + " 'publications':["
                + "  {'id':'p1','title':'One','name':'one','permissions':['producer_preview'],'_links':{'producer':{'href':'/publication/p1','x':1},'self':{}},'more':[1,2]},"
                + "  {'id':'p2','title':'Two'},"
                + "  {'title':'No id'}]},"
                + "{'id':'m2','permissions':[]},"
                + "{'id':'m3','title':'Empty','permissions':[],'publications':[]}]}");

        // accounts without an id or title are left out; unknown fields of any shape are skipped
        assertEquals(2, accounts.size());
        // Of the three masters only m2 lacks a title, so m1 and m3 remain in their input order.
        MasterAccount publisher = accounts.get(0);
        assertEquals("Publisher", publisher.getTitle());
        // only the string permissions count
        assertEquals("[producer_preview, master_admin]", publisher.getPermissions().toString());
        List<PreflightPublication> projects = publisher.getPublications();
        // Of m1's three publications the one with no id is dropped; p2 stays though it has no
        // permissions.
        assertEquals(2, projects.size());
        assertEquals("p1", projects.get(0).getId());
        assertEquals("One", projects.get(0).getTitle());
        assertEquals("[producer_preview]", projects.get(0).getPermissions().toString());
        assertEquals("Two", projects.get(1).getTitle());
        assertEquals("Empty", accounts.get(1).getTitle());
        assertTrue(accounts.get(1).getPublications().isEmpty());
    }

    @Test
    public void anotherFirstFieldGivesNoAccountsAndBrokenJsonFails() throws Exception {
        // status comes before masters, and the result is empty although a valid account follows,
        // so masters is only read as the first field.
        assertTrue(parse("{'status':'ok','masters':[{'id':'m1','title':'Publisher'}]}").isEmpty());
        try {
            // The doubled comma is a syntax error that must come out as IOException, not as an
            // empty or partial list.
            parse("{'masters':[{'id':'m1',,}]}");
            fail("Broken JSON was accepted");
        } catch (IOException expected) {
        }
    }
}
