/*
 * Serves a logged-in user's groupware settings page: it renders a form from the LDAP attributes
 * held in the session and from the user's usr_settings database row, and on a save request writes
 * the submitted values back. GET and POST follow one path: an access check, a map of template
 * placeholders, an optional save, then showMyData, which calls fillData to turn stored values into
 * HTML radio buttons and select options before the template is written. A save runs the SQL
 * update, the LDAP modify and the Sdc call in that order. The LDAP step refreshes the session's
 * ldap_attribs, which fillData reads afterwards. The methods share the session attributes uid,
 * password, bind_dn, sessionID, client_ip, i18n and ldap_attribs.
 */
package com.calralia.umin;

import com.calralia.thread.Sdc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request handling and page building come from OXUsermin; this class adds only the groupware
 * settings form and its save logic.
 */
public class myDataGroupware extends OXUsermin {

    /**
     * The attributes that the settings form shows, and the only ones a user may change here.
     */
    private static final String[] editable = {"preferredLanguage","OXTaskDays","OXAppointmentDays",
        "OXDayViewInterval","OXDayViewStartTime","OXDayViewEndTime"};

    /**
     * The returned name is also encoded as the form's own link, so a submitted form posts back to
     * this servlet.
     */
    public String getServletName() {
        return "myDataGroupware";
    }

    /**
     * GET is routed through doPost, so a plain link and a form post show the page the same way,
     * and either may trigger a save.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Passing false means no new session is created here, so a request without an existing
        // session reaches userHasAccess without session state.
        HttpSession session = req.getSession(false);

        if (userHasAccess(session)) {

            // Keys in dyndata are placeholder names for the template written by writeSite;
            // fillData adds the rest before rendering.
            HashMap dyndata = new HashMap();
            ResourceBundle i18n = (ResourceBundle) session.getAttribute("i18n");
            
            // encodeURL may append the session ID to these navigation links when the client does
            // not keep cookies.
            dyndata.put("OXADM_USERMIN_MY_DATA_VIEW_ENCODED",res.encodeURL("myDataView"));
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_ENCODED",res.encodeURL(getServletName()));
            dyndata.put("OXADM_USERMIN_MY_DATA_PASSWD_ENCODED",res.encodeURL("myDataPasswd"));
            dyndata.put("OXADM_USERMIN_MY_DATA_SIEVE_ENCODED",res.encodeURL("myDataSieve"));

            // Both message placeholders start empty so the template has values for them when
            // nothing is saved.
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG","");
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_RELOAD_LINK","");
            
          // check action
          if (req.getParameter("save_data")!=null){
            
            
            try {
              updateGroupwareSettings(req, session);
              dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG",i18n.getString("mydata.groupware.success"));
              // The reload link reuses the session's sessionID, the same ID handed to
              // Sdc.addSession during the save, and opens in the parent frame.
              String link = "<a href =\"" + configuration.get("GROUPWARE_SERVLET_LINK") + "?SITE=beforeAuth&sessionID=" + session.getAttribute("sessionID") + "\" target=\"_parent\">" + i18n.getString("mydata.groupware.reloadlink") +"</a>";
              dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_RELOAD_LINK",link);
              showMyData(req, res, session, i18n, dyndata);
              
              
            } catch (ClassNotFoundException cnf) {
                // Both database failures, driver and query, show the same txt01 message; each
                // catch branch still re-renders the page so the user sees the error inline.
                log("ERROR: SQL DB DRIVER ERROR!COULD NOT RETRIEVE DATA FROM SQL DB!Details\n" + cnf);
                dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG",i18n.getString("mydata.groupware.error.txt01"));
                showMyData(req, res, session, i18n, dyndata);
            } catch (SQLException sqlex) {
                log("ERROR: COULD NOT RETRIEVE DATA FROM SQL DB!Details\n" + sqlex);
                dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG",i18n.getString("mydata.groupware.error.txt01"));
                showMyData(req, res, session, i18n, dyndata);

            } catch (NamingException nex) {
                log("ERROR: COULD NOT UPDATE DATA IN LDAP FOR DN " +session.getAttribute("bind_dn") + "!Details\n" + nex);
                dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG",i18n.getString("mydata.groupware.error.txt04"));
                showMyData(req, res, session, i18n, dyndata);
            } catch (Exception exp) {
                // Anything not caught above, such as an exception from the Sdc step, lands here
                // and is reported with txt05.
                log("ERROR: COULD NOT UPDATE DATA IN SESSION FOR DN " +session.getAttribute("bind_dn") + "!Details\n" + exp);
                dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_EDIT_MSG",i18n.getString("mydata.groupware.error.txt05"));
                showMyData(req, res, session, i18n, dyndata);
            }
                
   
            
           } else {

            showMyData(req, res, session, i18n, dyndata);
            
            
            
          }
            
        } else {
            showErrorSite(res, "Access Denied!");
        }
    }
    

    
    
    

  /**
   * The steps run in a fixed order, and an exception in one skips the ones after it without
   * undoing earlier writes, so a failed LDAP modify leaves the SQL change in place and skips the
   * Sdc call.
   */
  public void updateGroupwareSettings(HttpServletRequest req, HttpSession session) throws ClassNotFoundException, SQLException, NamingException, Exception {
    
    handleSQLUpdate(req, session);
    handleLDAPUpdate(req, session);
    handleSDCUpdate(req, session);
    
  }  
  
  
  /**
   * Passes the submitted ldap_preferredLanguage, not the stored one, together with uid, password
   * and client_ip from the session, so the Sdc side gets the newly chosen language; the socket is
   * closed in finally even when a call throws.
   */
  private void handleSDCUpdate(HttpServletRequest req, HttpSession session) throws Exception{
  
    Sdc sdc = new Sdc();
    sdc.createSSLSocket();
    try {
      String authdata = sdc.makeAuthData((String)session.getAttribute("uid"), (String)session.getAttribute("password"), req.getParameter("ldap_preferredLanguage"), (String) session.getAttribute("client_ip"),(String) session.getAttribute("client_ip"));
      // The first argument is the current time in milliseconds as a string; the session's
      // sessionID ties this entry to the reload link built in doPost.
      sdc.addSession("" + System.currentTimeMillis(), "3600", (String) session.getAttribute("sessionID"), authdata, (String) configuration.get("SDC_SECRET"));
    } finally {
      sdc.closeSocket();
    }
    
  }  
    
    
  /**
   * Updates by username first and falls back to an insert, so a user without a settings row gets
   * one on the first save.
   */
  private void handleSQLUpdate(HttpServletRequest req, HttpSession session) throws ClassNotFoundException, SQLException{
    
    Connection con = getSQLConnection((String) configuration.get("SQL_SERVER_GROUPWARE"));
    
    // mailoption3 is always cleared to an empty string on save, whatever the form sent.
    String sql = "UPDATE usr_settings set mailoption1 = ?, mailoption2 = ?, mailoption3 = '' , area_pos = ? where username = ?";
    PreparedStatement stmt = con.prepareStatement(sql);
    stmt.setString(1, req.getParameter("mailoption1"));
    stmt.setString(2, req.getParameter("mailoption2"));
    stmt.setString(3, req.getParameter("area_pos"));
    stmt.setString(4, (String)session.getAttribute("uid"));
    
    int result = stmt.executeUpdate();
    
    // executeUpdate returns the number of rows changed; zero means no row exists for this uid. The
    // new row gets fixed values t,f,t,t,f,t for area1 to area6, and only the three submitted
    // fields vary.
    if (result==0){
        PreparedStatement insert = con.prepareStatement("insert into usr_settings (username,mailoption1,mailoption2,mailoption3,area1,area2,area3,area4,area5,area6,area_pos) values (?,?,?,'','t','f','t','t','f','t',?)");
        insert.setString(1, (String)session.getAttribute("uid"));
        insert.setString(2, req.getParameter("mailoption1"));
        insert.setString(3, req.getParameter("mailoption2"));
        insert.setString(4, req.getParameter("area_pos"));
        insert.executeUpdate();
        insert.close();
    }
    
    stmt.close();
    con.close();
  }  
  
  private void handleLDAPUpdate(HttpServletRequest req, HttpSession session) throws NamingException{

    // Two passes over the parameter names: the first counts matches so the ModificationItem array
    // can be sized exactly, and the second fills it using the same test.
    int count = 0;
    Enumeration paramNames = req.getParameterNames();

    while (paramNames.hasMoreElements()){
      String para = (String)paramNames.nextElement();
      // The five-character prefix "ldap_" is stripped before the whitelist check, so
      // "ldap_OXTaskDays" passes as OXTaskDays while "ldap_mail" and unprefixed fields such as
      // mailoption1 never reach LDAP.
      if (para.startsWith("ldap_") && Arrays.asList(editable).contains(para.substring(5))) count++;
    }

    ModificationItem[] mods = new ModificationItem[count];

    int index = 0;
    Enumeration paramNames2 = req.getParameterNames();

    while (paramNames2.hasMoreElements()){
      String para = (String)paramNames2.nextElement();
      if (para.startsWith("ldap_") && Arrays.asList(editable).contains(para.substring(5))) {
        String ldapp = para.substring(5,para.length());
        
        BasicAttribute attrib = new BasicAttribute(ldapp);
        String temp = req.getParameter(para).trim();
        // A blank value leaves the attribute with no values; under JNDI, REPLACE_ATTRIBUTE with no
        // values removes that attribute from the entry.
        if (temp!=null && temp.length()>0) attrib.add(temp);
        
        mods[index] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attrib);
        index++;
      }
    }

    // The bind uses the user's own DN and session password, so the change is made with the user's
    // own directory rights.
    DirContext ctx = getLDAPContextAuth(getLdapHost(), "", (String) session.getAttribute("bind_dn"), (String) session.getAttribute("password"));
    try {
      ctx.modifyAttributes((String) session.getAttribute("bind_dn"), mods);
      // Re-reading the entry and storing it in the session lets fillData show the saved values
      // without a separate lookup; lang is set from the submitted language so later pages can use
      // it.
      Attributes attribs = ctx.getAttributes("uid=" + session.getAttribute("uid") + "," + getUserBase() + "," + getBaseDN());
    
    
      session.setAttribute("ldap_attribs", attribs);
      session.setAttribute("lang", req.getParameter("ldap_preferredLanguage"));
    } finally {
      ctx.close();
    }
  }  
 
            

  
  

    /**
     * Always fills dyndata from current stored state before writing, so a page shown after a save
     * reflects the values just written.
     */
    private void showMyData(HttpServletRequest req, HttpServletResponse res, HttpSession session, ResourceBundle i18n, HashMap dyndata) throws IOException {
        
        fillData(session, dyndata);
        writeSite(res, "myDataGroupware", i18n, dyndata);
        
       
    }

    
    
    
    
    private void fillData(HttpSession session, HashMap dyndata) {
      
        // attrs is the Attributes object kept in the session, so the attribute added in the
        // language step below also changes what later requests see.
        Attributes attrs = (Attributes) session.getAttribute("ldap_attribs");
        ResourceBundle i18n = (ResourceBundle) session.getAttribute("i18n");

        // LDAP Data
        try {
            String param, value;
            NamingEnumeration ne = attrs.getAll();
            while (ne.hasMore()) {
                Attribute attr = (Attribute)ne.next();
                // Keys are built from the upper-cased attribute ID, for example mail becomes
                // OXADM_USERMIN_USERS_MAIL.
                param = attr.getID().toUpperCase();
                value = "&nbsp;";

                // Attributes with no values, or whose first value is not a String, show a
                // non-breaking space so the placeholder is never empty.
                if (attr.size() > 0 && (attr.get(0) instanceof String)) value = (String)attr.get(0);
                
                dyndata.put("OXADM_USERMIN_USERS_" + param, value);
            }
        } catch (NamingException nexp) {
        }
      
        
        
        // SQL Data
        StringBuffer popupsel = new StringBuffer();
        StringBuffer blinksel = new StringBuffer();
        StringBuffer areasel = new StringBuffer();
        
         try {
            Connection con = getSQLConnection((String) configuration.get("SQL_SERVER_GROUPWARE"));
            PreparedStatement stmt = con.prepareStatement("select mailoption1,mailoption2,mailoption3,area_pos from usr_settings where username = ? ");
            stmt.setString(1, (String) session.getAttribute("uid"));
            ResultSet rs = stmt.executeQuery();
    
            if (rs.next()) {
                String popup = rs.getString(1);
                String blink = rs.getString(2);
                String area = rs.getString(4);


                // Only the exact value "t" checks Yes; any other stored value checks No.
                if (popup.equals("t")){
                  
                  popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\" VALUE=\"t\" checked>&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;\n");
                  popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\"  VALUE=\"f\" >&nbsp;" + i18n.getString("mydata.no") + "&nbsp;\n");

                
                } else {
                  popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\" VALUE=\"t\" >&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;\n");
                  popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\"  VALUE=\"f\" checked>&nbsp;" + i18n.getString("mydata.no") + "&nbsp;\n");
                }
                
                
               if (blink.equals("t")){
                  
                  blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\" VALUE=\"t\" checked>&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;\n");
                  blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\"  VALUE=\"f\" >&nbsp;" + i18n.getString("mydata.no") + "&nbsp;\n");
                  
                
                } else {
                  blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\" VALUE=\"t\">&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;\n");
                  blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\"  VALUE=\"f\"checked >&nbsp;" + i18n.getString("mydata.no") + "&nbsp;\n");
                }
          
               
               // Only "left" checks Left; every other value, including an unexpected one, checks
               // Right.
               if (area.equals("left")){
                  
                  areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\" VALUE=\"left\" checked>&nbsp;" + i18n.getString("mydata.left") + "&nbsp;");
                  areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\"  VALUE=\"right\">&nbsp;" + i18n.getString("mydata.right") + "&nbsp;");

                  
                
                } else {
                  areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\" VALUE=\"left\">&nbsp;" + i18n.getString("mydata.left") + "&nbsp;");
                  areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\"  VALUE=\"right\" checked>&nbsp;" + i18n.getString("mydata.right") + "&nbsp;");

                }
            }else{
              // Without a settings row, the form proposes No for both mail options and Right for
              // the area position.
              popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\" VALUE=\"t\" >&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;");
              popupsel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption1\"  VALUE=\"f\" checked>&nbsp;" + i18n.getString("mydata.no") + "&nbsp;");
              
              blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\" VALUE=\"t\" >&nbsp;" + i18n.getString("mydata.yes") + "&nbsp;\n");
              blinksel.append("<INPUT TYPE=\"RADIO\" NAME=\"mailoption2\"  VALUE=\"f\"checked >&nbsp;" + i18n.getString("mydata.no") + "&nbsp;\n");

              areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\" VALUE=\"left\">&nbsp;" + i18n.getString("mydata.left") + "&nbsp;");
              areasel.append("<INPUT TYPE=\"RADIO\" NAME=\"area_pos\"  VALUE=\"right\" checked>&nbsp;" + i18n.getString("mydata.right") + "&nbsp;");

            }
                
            

        // Close connection
            rs.close();
            stmt.close();
            con.close();
            
            
            // These keys are set only when the query succeeds; in either catch branch the same
            // three keys carry an error text instead.
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_POPUP",popupsel.toString());
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_BLINK",blinksel.toString());
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_VIEW",areasel.toString());
            
        } catch (ClassNotFoundException cnf) {
            log("ERROR: SQL DB DRIVER ERROR!COULD NOT RETRIEVE DATA FROM SQL DB!Details\n" + cnf);
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_POPUP",i18n.getString("mydata.groupware.error.txt01"));
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_BLINK",i18n.getString("mydata.groupware.error.txt01"));
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_VIEW",i18n.getString("mydata.groupware.error.txt01"));
            
            
        } catch (SQLException sqlex) {
            log("ERROR: COULD NOT RETRIEVE DATA FROM SQL DB!Details\n" + sqlex);
            // Here a query failure uses txt02, while doPost reports the same kind of failure with
            // txt01.
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_POPUP",i18n.getString("mydata.groupware.error.txt02"));
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_BLINK",i18n.getString("mydata.groupware.error.txt02"));
            dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_VIEW",i18n.getString("mydata.groupware.error.txt02"));
            
            
        }
   

  
  
  
  
 
 
    
 
    
    
    
    // data for language list
    
    StringTokenizer st = new StringTokenizer((String) configuration.get("AVAILABLE_LANGUAGES"), ",");
    
    // Builds one radio button per entry in the comma-separated AVAILABLE_LANGUAGES list and
    // pre-selects the user's preferredLanguage, falling back to getDefaultLang.
    StringBuffer langselect = new StringBuffer();
    
    String new_lang = getDefaultLang();
    
    try{
      
      // A missing attribute makes attrs.get return null and raises the NullPointerException caught
      // below. Both catch branches add preferredLanguage with the default value to the session's
      // Attributes, so later requests find it.
      new_lang = (String)attrs.get("preferredLanguage").get(0);
      
    }catch(NamingException nexp){
      
      Attribute attr = new BasicAttribute("preferredLanguage");
      attr.add(new_lang);
      attrs.put(attr);
    
    }catch (NullPointerException nully){
    
      Attribute attr = new BasicAttribute("preferredLanguage");
      attr.add(new_lang);
      attrs.put(attr);
    
    }
    
    
    
    while (st.hasMoreTokens()) {
    
      String lang = st.nextToken();
      
      // The comparison is exact and case-sensitive, and tokens are not trimmed: with "DE, EN" the
      // second token is " EN" and would never match a stored "EN".
      if (lang.equals(new_lang)){
        
        // For token DE the flag path is IMAGE_PATH/flags/de.png and the label key is
        // mydata.groupware.lang_de.
        langselect.append("<input type=\"radio\" name=\"ldap_preferredLanguage\" value=\"" + lang + "\" checked>&nbsp;&nbsp;&nbsp;<img border=\"0\" src=\"" + configuration.get("IMAGE_PATH") + "/flags/" + lang.toLowerCase() + ".png\" alt=\"" + lang + "\">&nbsp;&nbsp;&nbsp;" + i18n.getString("mydata.groupware.lang_" + lang.toLowerCase()) + "<br>");
      
      
      } else {
      
        langselect.append("<input type=\"radio\" name=\"ldap_preferredLanguage\" value=\"" + lang + "\">&nbsp;&nbsp;&nbsp;<img border=\"0\" src=\"" + configuration.get("IMAGE_PATH") + "/flags/" + lang.toLowerCase() + ".png\" alt=\"" + lang + "\">&nbsp;&nbsp;&nbsp;" + i18n.getString("mydata.groupware.lang_" + lang.toLowerCase()) + "<br>");
      
      }
    }
    
    dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_LANG",langselect.toString());
    
    
   // get number of min / max for taskdays and appointmentdays from conf and ldap
   
   int confdaystasks = 5;
   int confdaysapps = 5;
   
   // These defaults stay in effect for every value not reached in the try block below.
   int mydaystasks = 1;
   int mydaysapps = 1;
   
   int myinterval = 30;
   
   String mydaystart = "7:00";
   String mydayend = "17:00";
   
   // All reads share one try, so the first failure skips the rest: if OXTaskDays is missing,
   // OXAppointmentDays, the interval and both times keep their defaults even when present, and an
   // unparsable configuration number skips every LDAP read.
   try{
   
   confdaystasks = new Integer((String)configuration.get("SHOW_TASKS_DAYS_BEFORE_MAX")).intValue();
   confdaysapps = new Integer((String)configuration.get("SHOW_APPOINTMENTS_DAYS_BEFORE")).intValue();
   
   mydaystasks = new Integer((String)attrs.get("OXTaskDays").get(0)).intValue();
   mydaysapps = new Integer((String)attrs.get("OXAppointmentDays").get(0)).intValue();
   
   myinterval = new Integer((String)attrs.get("OXDayViewInterval").get(0)).intValue();
   
   mydaystart = (String)attrs.get("OXDayViewStartTime").get(0);
   mydayend = (String)attrs.get("OXDayViewEndTime").get(0);
   
   }catch (Exception exp){
   // here is to catch attribute not found exception in ldap
   // context
   }
  
   
   StringBuffer tasksel = new StringBuffer();
   StringBuffer appsel = new StringBuffer();
   StringBuffer intervalsel = new StringBuffer();
   
   StringBuffer starttimesel = new StringBuffer();
   StringBuffer endtimesel = new StringBuffer();
   
   
   // Produces 25 options, "0:00" through "24:00", for both start and end selects.
   for (int hour=0;hour<=24;hour++){
    
    String mytime = hour + ":00";
    // Matching is by exact string, so a stored "07:00" selects nothing and the browser shows the
    // first option, "0:00".
    if (mytime.equals(mydaystart)){
      starttimesel.append("<option value=\"" + mytime + "\" selected>" + mytime + "</option>");
    }else{
      starttimesel.append("<option value=\"" + mytime + "\">" + mytime + "</option>");
    } 

    if (mytime.equals(mydayend)){
      endtimesel.append("<option value=\"" + mytime + "\" selected>" + mytime + "</option>");
    }else{
      endtimesel.append("<option value=\"" + mytime + "\">" + mytime + "</option>");
    } 

   }
   // A stored interval outside this list, such as 45, leaves no option selected.
   int[] intervals = {5,10,15,30,60,120};
   
   for (int i=0;i<intervals.length;i++){
    
    if (intervals[i] == myinterval){
      intervalsel.append("<option value=\"" + intervals[i] + "\" selected>" + intervals[i] + "</option>");
    } else{
      intervalsel.append("<option value=\"" + intervals[i] + "\">" + intervals[i] + "</option>");
    }  
    

   }
   
   
   // The task list runs from 1 to the configured maximum: with a maximum of 5 and a stored value
   // of 3, options 1 to 5 appear with 3 selected; a stored 7 selects nothing, and a maximum below
   // 1 gives an empty list.
   for (int day=1;day<=confdaystasks;day++){
    
    if (day == mydaystasks){
      tasksel.append("<option value=\"" + day + "\" selected>" + day + "</option>");
    }else{
      tasksel.append("<option value=\"" + day + "\">" + day + "</option>");
    } 
   
   }
   
   
   // Appointment days follow the same rule, bounded by SHOW_APPOINTMENTS_DAYS_BEFORE.
   for (int day=1;day<=confdaysapps;day++){
    
    if (day == mydaysapps){
      appsel.append("<option value=\"" + day + "\" selected>" + day + "</option>");
    }else{
      appsel.append("<option value=\"" + day + "\">" + day + "</option>");
    }   
    
   }
   
   // These five fragments are set on every render, whether or not the LDAP reads succeeded,
   // because each falls back to its defaults.
   dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_DISPLAY_TASKS",tasksel.toString());
   dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_DISPLAY_APPOINTMENTS",appsel.toString());
   dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_DAYVIEW_INTERVAL",intervalsel.toString());
   dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_DAYVIEW_STARTTIME",starttimesel.toString());
   dyndata.put("OXADM_USERMIN_MY_DATA_GROUPWARE_DAYVIEW_ENDTIME",endtimesel.toString());
 
 }
 
 
 }
