/*
 * Starts the search store, then model services pointed at the store's port and cases index, then
 * the gateway, each an embedded Tomcat serving one servlet at every path; main then blocks
 * forever.
 */
package standins;

import java.nio.file.Files;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * Stand-ins for the outside services of lkb, for runs and tests on one machine: the search store
 * (Elasticsearch, SearchStore), the model services (embedding, ranking, OCR, PDF merge, cases
 * search, ModelServices) and the gateway (Gateway). None of them is the real service.
 * main starts them on the ports application.yml points at: 9200, 8001 and 8002.
 */
public class StandIns {

    public static final String SIMILAR_CASES_INDEX = "rag_similar_cases";

    public static void main(String[] args) throws Exception {
        int store = SearchStore.start(9200);
        ModelServices.start(8001, "http://localhost:" + store, SIMILAR_CASES_INDEX, java.nio.file.Paths.get("merged"));
        Gateway.start(8002);
        System.out.println("stand-ins up: search store 9200, model services 8001, gateway 8002");
        Thread.currentThread().join();
    }

    /**
     * Serves one servlet at every path of an embedded Tomcat on the port (0 picks a free one),
     * with multipart requests enabled. Initializers run at start, before requests. Returns the
     * port it listens on.
     */
    static int serve(int port, HttpServlet servlet, ServletContainerInitializer... initializers) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("standin").toString());
        tomcat.setPort(port);
        Context context = tomcat.addContext("", null);
        for (ServletContainerInitializer initializer : initializers) {
            context.addServletContainerInitializer(initializer, null);
        }
        Wrapper wrapper = Tomcat.addServlet(context, "standin", servlet);
        wrapper.setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded("/", "standin");
        tomcat.getConnector();
        tomcat.start();
        return tomcat.getConnector().getLocalPort();
    }
}
