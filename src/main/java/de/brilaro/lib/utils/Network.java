/*
 * Static networking helpers. They send a URL-encoded form post, turn a shared-file link into a
 * direct download link, open a URL stream, and probe whether a TCP port can be reached. To get the
 * download link, a short link is first resolved by following its redirect. The resulting page is
 * then scanned for the download host. Failures there and in the reachability probe are printed and
 * returned as null or false instead of being thrown.
 */
package de.brilaro.lib.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class Network
{

   public static void sendPostForm(String url, Map<String, String> data) throws IOException
   {
      // Construct data
      StringBuilder sb = new StringBuilder();
      // Pairs come out in the map's iteration order, and a trailing "&" is left after the last
      // pair. Example: {a=1, b="x y"} becomes "a=1&b=x+y&". A null key or value makes
      // URLEncoder.encode throw.
      Set<String> keys = data.keySet();
      for (String key : keys)
      {
         String value = data.get(key);
         sb.append(URLEncoder.encode(key, "UTF-8"));
         sb.append("=");
         sb.append(URLEncoder.encode(value, "UTF-8"));
         sb.append("&");
      }

      // Send data
      URL u = new URL(url);
      URLConnection conn = u.openConnection();
      conn.setDoOutput(true);
      // The body is already percent-encoded ASCII, so the writer's platform default charset does
      // not change it.
      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(sb.toString());
      wr.flush();

      // Receive data
      InputStream is = conn.getInputStream();
      try
      {
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader rd = new BufferedReader(isr);
         String line;
         while ((line = rd.readLine()) != null)
         {
            // The response is only echoed to standard output; the caller receives nothing.
            System.out.println(line);
         }
      }
      finally
      {
         is.close();
      }
   }

   
   
   public static String getDropboxDownloadLink(String link)
   {
      // short links are resolved by following the redirect
      if (link.startsWith("http://db.tt/"))
      {
         try
         {
            URL u = new URL(link);
            URLConnection yc;
            yc = u.openConnection();
            // Requesting the headers forces the connection, and any redirects it follows are
            // reflected in getURL, which then gives the final address.
            yc.getHeaderFields();
            link = yc.getURL().toString();
         }
         catch (MalformedURLException e)
         {
            e.printStackTrace();
            // A failed resolution leaves a link that the scrape below cannot open. Its IOException
            // is caught there, and the method returns null.
            link = "";
         }
         catch (IOException e)
         {
            e.printStackTrace();
            link = "";
         }
         

      }
     String realDownloadLink = null;
      try
      {
         realDownloadLink = analyseDropboxHack(link);
        

      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Null when the page cannot be read or has fewer than two matching lines.
      return realDownloadLink;

   }

   
   
 /**
  * Returns the text from the second line containing the download host up to the next double quote,
  * with "&amp;" unescaped; only the first match on each line counts.
  */
 private static String analyseDropboxHack(String contentUrl) throws IOException 
   {
      
       URL url = new URL(contentUrl);
       HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
       InputStream in = new BufferedInputStream(urlConnection.getInputStream());
       try
       {
           InputStreamReader ins = new InputStreamReader(in);
           BufferedReader bufr = new BufferedReader(ins);
           String zeile;
           // Counts the matching lines seen so far; the first match is skipped and the second is
           // used.
           int cnt = 0;
           // the second occurrence of the download host is the wanted link
           while ((zeile=bufr.readLine())!= null)
           {
               System.out.println(zeile);
               int index;
               // Only the first occurrence on a line is used. Example: a second matching line
               // containing the host URL followed by ?a=1&amp;b=2" yields that URL ending in
               // ?a=1&b=2.
               index = zeile.indexOf("https://dl.dropboxusercontent.com/");
               if (index != -1 )
               {

                   if(cnt>0)
                   {
                       String hackString, realDownloadLink;
                       hackString = zeile.substring(index, zeile.length());
                       // If no quote follows the match, end is -1 and substring throws
                       // StringIndexOutOfBoundsException. This is not an IOException, so
                       // getDropboxDownloadLink does not catch it.
                       int end = hackString.indexOf("\"");
                       realDownloadLink = hackString.substring(0,end);
                       realDownloadLink = realDownloadLink.replace("&amp;", "&");
                       ins.close();
                       bufr.close();
                       return realDownloadLink;
                   }
                   cnt++;

               }
           }
       }
       finally
       {
           in.close();
       }

       // Reached when the page ends before a second matching line.
       return null;



   }

 public static InputStream openURLInputStream(String url) throws IOException
   {
      URL link = new URL(url);
      URLConnection con = link.openConnection();
      // No output is requested, so HTTP URLs are fetched with a plain GET. The caller owns the
      // returned stream and has to close it.
      con.setDoOutput(false);
      con.setDoInput(true);
      InputStream is = con.getInputStream();
      return is;
   }

    public static boolean isReachable(String hostname, int port)
   {
      boolean ret = false;
      try
      {
         Socket sock;

         // The constructor connects right away. The read timeout and linger set afterwards do not
         // bound how long this connect can take.
         sock = new Socket(hostname, port);

         sock.setSoTimeout(1000);
         sock.setSoLinger(true, 1000);
         sock.getInputStream();
         sock.close();
         // True only when the connection was opened; an unknown host, a refused connection or any
         // other exception leaves false.
         ret = true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return ret;
   }

}
