/*
 * Picks one ambulance agent as leader by sorted ID and runs an AmbulanceKernelSimple on that agent
 * only. The kernel computes assignments and calls back sendOrderForKernel, which turns them into
 * radio orders. initial builds the sorted ID list, and perform creates the kernel on the first
 * step it is needed. The last first-assignment map and rescueable list passed in are kept so the
 * kernel can read them back through the getters.
 */
package ant.component.at;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.component.universal.HumanInfoComponent;
import ant.liaison.message.MRescueNextOrder;
import ant.liaison.message.MRescueOrder;
import ant.map.component.AntMapBasisComponent;
import ant.utils.civilian.AmbulanceKernelSimple;
import ant.utils.civilian.CivilianInfo;
import ant.utils.comparator.EntityIDComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AmbulanceKernelComponent
extends AbstractMessageProducerComponent 
{
	private static Log log = LogFactory.getLog(AmbulanceKernelComponent.class);
	
	private AgentContext context;
	private HumanInfoComponent hic;
	private AmbulanceMemComponent amc;
	private AntMapBasisComponent mbc;
	
	private AmbulanceKernelSimple kernel;
	private List<EntityID> ats;
	
	private List<CivilianInfo> rescueableCollection;
	private Map<EntityID, EntityID> firstAssign;
	
	@Override
	public String getComponentName()
	{
		return this.getClass().getName();
	}
	
	@Override
	public void initial(AgentContext context, StandardWorldModel world)
	{
		this.context = context;
		
		this.hic = context.getAntComponentKit().getHumanInfoComponent();
		
		this.amc = (AmbulanceMemComponent) context.getAntComponentKit()
				.getAntComponent(AmbulanceMemComponent.class);
		
		this.mbc = context.getAntComponentKit().getAntMapBasisComponent();
		
		ats = new ArrayList<EntityID>();
		for(Human at : mbc.getAtSet())
		{
			ats.add(at.getID());
		}
		// Sorting gives every agent the same order, so all of them agree on which index is the
		// leader.
		Collections.sort(ats, new EntityIDComparator());
		
	}
	
	public boolean isLeader()
	{		
		// The leader is the ID at index 3 (the fourth smallest), or the last one when there are
		// fewer than four; e.g. with 2 ambulances the index is min(3, 1) = 1. IDs are compared by
		// their int values.
		if (context.getAgentID().getValue() == ats.get(Math.min(3, ats.size() - 1)).getValue())
		{
			return true;
		}
		
		return false;
	}
	
	public void perform()
	{
		if(kernel == null && isLeader())
		{
			// The kernel is created once, on the first leader call, and gets this component so it
			// can call sendOrderForKernel and the getters.
			kernel = new AmbulanceKernelSimple(amc, this);
		}
		
		if(isLeader())
			kernel.perform();
	}
	
	//--------- for AmbulanceKernelSimple ----------//
	
	public Map<EntityID, EntityID> getFirstAssign()
	{
		return firstAssign;
	}
	
	public List<CivilianInfo> getRescueableCollection()
	{
		return rescueableCollection;
	}
	
	public void sendOrderForKernel(Map<EntityID, EntityID> firstAssign, 
			Map<EntityID, EntityID> secondAssign, List<CivilianInfo> rescueableCollection)
	{
		this.firstAssign = firstAssign;
		this.rescueableCollection = rescueableCollection;
		
		// Each entry's value is a civilian ID, looked up in HumanInfoComponent for its current
		// position; the order carries the key, that civilian and the position.
		for(Map.Entry<EntityID, EntityID> next : firstAssign.entrySet())
		{
			CivilianInfo ci = hic.getCivilianInfoMap().get(next.getValue());
			MRescueOrder msg = new MRescueOrder(next.getKey(), 
					next.getValue(), ci.getPosition());
			this.addRadioMessage(msg);
		}
		
		// The second assignment is sent the same way, but as MRescueNextOrder messages.
		for(Map.Entry<EntityID, EntityID> next : secondAssign.entrySet())
		{
			CivilianInfo ci = hic.getCivilianInfoMap().get(next.getValue());
			this.addRadioMessage(new MRescueNextOrder(next.getKey(), 
					next.getValue(), ci.getPosition()));
		}
	}
	
	@Override
	public void update()
	{
		

	}
}
