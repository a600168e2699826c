/*
 * Runs the program as an RMI-controlled server or as a one-shot RMI client, and reads the port
 * from the `rmi.port` placeholder of the shared Spring context. Started with no arguments, `main`
 * creates a registry on that port, initializes and starts the `SipRouteClient` bean, and then
 * binds itself under `NAME`. Started with an argument, `main` looks up that bound object and calls
 * `shutdown` or `restart` on it. Both remote methods act on the single context held by
 * `SpringBeanUtils`.
 */
package com.rp.sip;

import com.rp.sip.rmi.SipBootstrapController;
import com.rp.sip.route.SipRouteClient;
import com.rp.sip.utils.SpringBeanUtils;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class SipBootstrap extends UnicastRemoteObject implements SipBootstrapController {

    static final String NAME = "SipBootstrapController";

    private static final SpringBeanUtils SPRING = SpringBeanUtils.UTILS;

    private final Registry registry;

    private SipBootstrap(Registry registry) throws RemoteException {
        this.registry = registry;
    }

    public static void main(String[] args) throws Exception {
        // Touching `SpringBeanUtils.UTILS` here is what builds the context. If the resolved value
        // is not a plain integer, `parseInt` throws before anything starts.
        int port = Integer.parseInt(SPRING.getApplicationContext().getBeanFactory().resolveEmbeddedValue("${rmi.port}"));
        if (args.length > 0) {
            // Any argument selects client mode. An argument other than the two known words still
            // does the lookup, then returns without calling anything. The lookup throws
            // `NotBoundException` if no server has bound `NAME` yet.
            SipBootstrapController controller = (SipBootstrapController) LocateRegistry.getRegistry(port).lookup(NAME);
            if ("shutdown".equals(args[0])) {
                controller.shutdown();
            } else if ("restart".equals(args[0])) {
                controller.restart();
            }
            return;
        }
        // The object is bound only after `startup` returns, so a remote `shutdown` or `restart`
        // cannot reach a client that is still starting. `createRegistry` fails if the port already
        // has a registry.
        SipBootstrap bootstrap = new SipBootstrap(LocateRegistry.createRegistry(port));
        SipRouteClient client = SPRING.getSpringBeanByType(SipRouteClient.class);
        client.init();
        client.startup();
        bootstrap.registry.bind(NAME, bootstrap);
    }

    @Override
    public void shutdown() throws RemoteException, NotBoundException {
        // Unbinding comes first, so from here on a lookup of `NAME` throws `NotBoundException`.
        registry.unbind(NAME);
        SPRING.getSpringBeanByType(SipRouteClient.class).shutdownGracefully();
        // The context is closed only after the client it supplied has been shut down.
        SPRING.getApplicationContext().close();
        // Lets the process end; the call still returns.
        unexportObject(this, true);
    }

    @Override
    public void restart() throws RemoteException {
        SPRING.getApplicationContext().refresh();
        // The bean is fetched again after `refresh`, so `startup` runs on the instance from the
        // refreshed context.
        SPRING.getSpringBeanByType(SipRouteClient.class).startup();
    }
}
