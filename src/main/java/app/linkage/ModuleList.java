package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleList {
	private final List<ScoredItem> modules = new ArrayList<>();
	private MenuItem owner;

	public ModuleList(ScoredItem... s) {
		this.modules.addAll(Arrays.asList(s));
	}

	public ModuleList(List<ScoredItem> modules) {
		this.modules.addAll(modules);
	}

	public MenuItem getOwner() {return owner;}

	public void setOwner(MenuItem owner) {this.owner = owner;}

	public List<ScoredItem> getModules() {return modules;}
}
