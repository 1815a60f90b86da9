// Stand-in for the platform's URL service: the domain URL comes from the standin.domain.url setting.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("standin.domain.url", "http://localhost:8080/ierp");
    }
}
