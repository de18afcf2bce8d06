/*
 * Connects rescue agents to a simulation kernel over TCP. Setters store the agent classes, the
 * host, default counts and a no-agent switch. launch then builds the config, reads per-role counts
 * from the command line and calls connect. connect opens connections role by role in a fixed
 * order: fire brigades, police forces, ambulance teams, then the three kinds of centre. A role
 * with no configured class gets a placeholder agent instead.
 */
package ant.utils.agent;

import ant.AbstractAntAgent;
import ant.agent.CommonAmbulanceTeam;
import ant.agent.CommonFireBrigade;
import ant.agent.CommonPoliceForce;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.components.Component;
import rescuecore2.components.ComponentConnectionException;
import rescuecore2.components.ComponentLauncher;
import rescuecore2.components.TCPComponentLauncher;
import rescuecore2.config.Config;
import rescuecore2.config.ConfigException;
import rescuecore2.connection.ConnectionException;
import rescuecore2.log.Logger;
import rescuecore2.misc.CommandLineOptions;
import rescuecore2.registry.Registry;
import rescuecore2.standard.entities.StandardEntityFactory;
import rescuecore2.standard.entities.StandardPropertyFactory;
import rescuecore2.standard.messages.StandardMessageFactory;

public class AntStandardLaunchTool {
	private static final Log log = LogFactory.getLog(AntStandardLaunchTool.class);
	
    private static final String FIRE_BRIGADE_FLAG      = "-fb";
    private static final String POLICE_FORCE_FLAG      = "-pf";
    private static final String AMBULANCE_TEAM_FLAG    = "-at";
    private static final String FIRE_STATION_FLAG      = "-fs";
    private static final String POLICE_OFFICE_FLAG     = "-po";
    private static final String AMBULANCE_CENTER_FLAG  = "-ac";
    private static final String CIVILIAN_FLAG          = "-cv";
    
    private ArrayList<Component> views = new ArrayList<Component>();
    
    /**
     * Each connected agent is created through newInstance, so these classes need an accessible
     * no-argument constructor; null means a placeholder agent is connected instead.
     */
    private Class<? extends AbstractAntAgent> pfclazz = null;
    private Class<? extends AbstractAntAgent> atclazz = null;
    private Class<? extends AbstractAntAgent> fbclazz = null;
    private Class<? extends AbstractAntAgent> centreclazz = null;
    private boolean noagent = false;
    private String sethost = null;
    /**
     * These are the default counts used when no flag overrides them; -1 means keep connecting
     * until the kernel refuses, as traced in connect.
     */
    private int fbs=-1;
    private int pfs=-1;
    private int ats=-1;
    private int cs=-1;
    private boolean lazyView=false;
    
        
    public void addView(Component view) {
    	views.add(view);
	}
	
	public void setPoliceForceAnt(Class<? extends AbstractAntAgent> clazz) {
		pfclazz = clazz;
	}

	public void setAmbulanceTeamAnt(Class<? extends AbstractAntAgent> clazz) {
		atclazz = clazz;
	}
	
	public void setFireBrigadeAnt(Class<? extends AbstractAntAgent> clazz) {
		fbclazz = clazz;
	}		
	
	/**
	 * When true, connect returns before opening any connection, so launch only sets up the
	 * registry and the config.
	 */
	public void setNoAgent(boolean flag) {
		noagent = flag;
	}

	/**
	 * Replaces the kernel.host value from the config, whatever the command line gave.
	 */
	public void setHost(String host) {
		sethost = host;
	}
	
	/**
	 * Stored as defaults for launch; command-line flags read later replace the first three.
	 */
	public void setAgentCount(int fbs, int pfs, int ats, int cs) {
		this.fbs = fbs;
		this.pfs = pfs;
		this.ats = ats;
		this.cs = cs;
	}
	
    /**
     * Both declared exceptions come from newInstance in connect and are not caught here, while IO,
     * config, connection and interrupt failures are logged and launch returns normally.
     */
    public void launch(String[] args) throws InstantiationException, IllegalAccessException {
        Logger.setLogContext("ANT");

        try {
            // Registers the standard entity, message and property factories so the kernel's
            // standard entities, messages and properties can be built from what it sends.
            Registry.SYSTEM_REGISTRY.registerEntityFactory(StandardEntityFactory.INSTANCE);
            Registry.SYSTEM_REGISTRY.registerMessageFactory(StandardMessageFactory.INSTANCE);
            Registry.SYSTEM_REGISTRY.registerPropertyFactory(StandardPropertyFactory.INSTANCE);
            Config config = new Config();
            // processArgs puts the options it recognises into config and returns the remaining
            // arguments, which the flag loop below reads.
            args = CommandLineOptions.processArgs(args, config);

            // This is set after the command line is processed, so it replaces any random.seed
            // given there.
            config.setValue("random.seed","1");
           
            int port = config.getIntValue("kernel.port", 7000);
            String host = config.getValue("kernel.host", "localhost");
            if (sethost != null) host = sethost;
            // Fire, police and ambulance counts start from setAgentCount, but centre counts always
            // start at -1 unless a flag sets them.
            int fb = fbs;
            int pf = pfs;
            int at = ats;
            int fs = -1;
            int po = -1;
            int ac = -1;
			
            // For "-fb 3 -pf 2", ++i moves to each value, giving fb=3 and pf=2. A non-numeric
            // value throws NumberFormatException, and a flag given as the last argument throws
            // ArrayIndexOutOfBoundsException; neither is caught here.
            for (int i = 0; i < args.length; ++i) {
                if (args[i].equals(FIRE_BRIGADE_FLAG)) {
                    fb = Integer.parseInt(args[++i]);
                } else if (args[i].equals(POLICE_FORCE_FLAG)) {
                    pf = Integer.parseInt(args[++i]);
                } else if (args[i].equals(AMBULANCE_TEAM_FLAG)) {
                    at = Integer.parseInt(args[++i]);
                } else if (args[i].equals(FIRE_STATION_FLAG)) {
                    fs = Integer.parseInt(args[++i]);
                } else if (args[i].equals(POLICE_OFFICE_FLAG)) {
                    po = Integer.parseInt(args[++i]);
                } else if (args[i].equals(AMBULANCE_CENTER_FLAG)) {
                    ac = Integer.parseInt(args[++i]);
                } else {
                    Logger.warn("Unrecognised option: " + args[i]);
                }
            }
            
            // Connect to a kernel
            ComponentLauncher launcher = new TCPComponentLauncher(host, port, config);
            System.out.println("launching fb "+fb+" pf "+pf+" at "+at+" fs "+fs+" po"+po+" ac "+ac);
            connect(launcher, fb, pf, at, fs, po, ac, config);
            return;
        } 
		catch (IOException e) {
            Logger.error("Error connecting agents", e);
        } catch (ConfigException e) {
            Logger.error("Configuration error", e);
        } catch (ConnectionException e) {
            Logger.error("Error connecting agents", e);
        } catch (InterruptedException e) {
            Logger.error("Error connecting agents", e);
        }

    }

    private void connect(ComponentLauncher launcher, int fb, 
						 int pf, int at, int fs, int po, int ac, Config config) throws InterruptedException, ConnectionException, InstantiationException, IllegalAccessException {
		// One running number is shared by every role. Each message logs it before the ++ and
		// prints it after, so the first agent logs 0 but prints 1.
		int i=0;
		
		if(noagent) {
			return;
		}
        // Each role has its own try, so a refused connection ends only that role's loop and
        // connect moves on to the next role.
        try {
            // The loop stops only at zero. A count of 3 connects three agents, while -1 counts
            // down to -2, -3 and beyond, connecting until the kernel answers with
            // ComponentConnectionException.
            for (; fb != 0; --fb) {
                Logger.info("Connecting fire brigade " + i++ + "...");
                System.out.println("Connecting fire brigade " + i + "...");
                // When no class is set, a placeholder EmptyFireBrigade is connected instead of a
                // wrapped new instance.
                if(fbclazz == null){
                	launcher.connect(new EmptyFireBrigade());
                } else {
                    CommonFireBrigade cfb=new CommonFireBrigade(fbclazz.newInstance());
                    launcher.connect(cfb);
					// This runs only after a wrapped agent, whenever i reaches a multiple of five;
					// gc has an empty body, so the call does nothing.
					if(i%5==0)gc();
                }
                Logger.info("success");
                System.out.println("success");
            }
        } 
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }
        
		try {
            for (; pf != 0; --pf) {
                Logger.info("Connecting police force " + i++ + "...");
                System.out.println("Connecting police force " + i + "...");
                if(pfclazz == null) {
                	launcher.connect(new EmptyPoliceForce());
                } else {
                	CommonPoliceForce cpf = new CommonPoliceForce(pfclazz.newInstance());
                	launcher.connect(cpf);
					if(i%5==0)gc();
                }
                Logger.info("success");
                System.out.println("success");
            }
        } 
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }
        
		try {
            for (; at != 0; --at) {
                Logger.info("Connecting ambulance team " + i++ + "...");
                System.out.println("Connecting ambulance team " + i + "...");
                if(atclazz == null) {
                	launcher.connect(new EmptyAmbulanceTeam());            
                } else {
                    CommonAmbulanceTeam cat=new CommonAmbulanceTeam(atclazz.newInstance());
                	launcher.connect(cat);            
					if(i%5==0)gc();
                }
                Logger.info("success");
                System.out.println("success");
            }
        } 
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }
        
		try {
            // All three centre roles connect an EmptyCentre, whatever agent classes were set.
            for (; fs != 0; --fs) {
                Logger.info("Connecting firestation " + i++ + "...");
                System.out.println("Connecting firestation " + i + "...");
                launcher.connect(new EmptyCentre());
                Logger.info("success");
                System.out.println("success");
            }
        } 
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }

		try {
            for (; po != 0; --po) {
                Logger.info("Connecting police office " + i++ + "...");
                System.out.println("Connecting police office " + i + "...");
                launcher.connect(new EmptyCentre());
                Logger.info("success");
                System.out.println("success");
            }
        }
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }
        
		try {
            for (; ac != 0; --ac) {
                Logger.info("Connecting ambulance center " + i++ + "...");
                System.out.println("Connecting ambulance center " + i + "...");
                launcher.connect(new EmptyCentre());
                Logger.info("success");
                System.out.println("success");
            }
        } 
		catch (ComponentConnectionException e) {
            Logger.info("failed: " + e.getMessage());
        }
        
		
    }
	
	/**
	 * The body is empty, so the calls in connect have no effect.
	 */
	private void gc() {
	}

}
