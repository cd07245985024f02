/*
 * Walks directory trees depth first and yields the entries a filter accepts. Pending entries sit
 * on a stack. hasNext pops the entries the filter rejects, expanding any directory among them,
 * until an accepted entry is on top. next removes that entry, expands it too if it is a directory,
 * and returns it. A child is pushed only if it stays inside its parent after canonicalization and
 * passes doLookInside.
 */
package com.oracle.tee.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class RecursiveIterator implements Iterator<File> {
    
    
    private LinkedList<File> inProcess = new LinkedList<>();
    private String root;
    private Filter filter;


    public RecursiveIterator(String rt) throws IOException {
        this(rt, null, FILE_FILTER);
    }
    
    public static class ExtensionFilter implements Filter {
        /**
         * Suffixes in lower case; the constructor lowercases the caller's array in place.
         */
        public String[] list;
        
        public ExtensionFilter(String[] extensions) {
            // A null array gives an empty list, and the filter then accepts nothing.
            list = extensions == null? new String[0] : extensions;
            for (int i = 0; i < list.length; i++) {
                list[i] = list[i].toLowerCase();
            }
        }

        public ExtensionFilter(String extension) {
            this(new String[]{extension});
        }
        
        /**
         * Case-insensitive suffix test on the name alone: with .cap, Header.CAP is accepted, and
         * directories never are.
         */
        public boolean accept(String root, File file) {
            if (file.isFile()) {
                String path = file.getName().toLowerCase();
                for (int i = 0; i< list.length; i++) {
                    if (path.endsWith(list[i])) return true;
                }
            }
            return false;
        }

        public boolean doLookInside(String root, File file) {
            return true;
        }
    }
    public interface Filter {
        /** Should accept only files */
        boolean accept(String root, File file);
        boolean doLookInside(String root, File file);
    }

    public static final Filter FILE_FILTER = new Filter() {
        public boolean accept(String root, File file) {
            return file.isFile();
        }
        public boolean doLookInside(String root, File file) {
            return true;
        }
    };
    
    public RecursiveIterator(Filter filter, String... roots) throws IOException {
        this.root = "";
        // A null filter falls back to FILE_FILTER; root stays empty, so filters receive an empty
        // root string.
        this.filter = (filter == null ? FILE_FILTER : filter);
        for (String root: roots) {
            root = new File(root).getCanonicalPath();
            if (!this.root.endsWith(File.separator)) root = root + File.separator;
            inProcess.addLast(new File(root));
        }
    }

    /**
     * Directories listed relative to the given root
     */
    public RecursiveIterator(String root, String[] dirs, Filter filter) throws IOException {
        File rootFile = new File(root);
        this.filter = filter;
        this.root = rootFile.getCanonicalPath();
        // The root is canonical and ends with the separator; it is also the root argument that
        // filters receive.
        if (!this.root.endsWith(File.separator)) this.root = this.root + File.separator;
        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                inProcess.addLast(new File(this.root, dirs[i]));
            }
        } else {
            inProcess.addLast(new File(this.root));
        }
    }
    
    private File processIfDirectory(File current) {
        if (current != null && current.isDirectory()) {
            File[] list = current.listFiles();
            if (list != null) {
                for (int i = 0; i<list.length; i++) {
                    try {
                        // addFirst makes children come before the parent's siblings, in reverse
                        // listing order; isNested drops children, such as links, that resolve
                        // outside the parent.
                        if (isNested(current, list[i]) && filter.doLookInside(root, list[i])) inProcess.addFirst(list[i]);
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so a canonicalization
                        // failure is wrapped.
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return current;
    }
    
    private boolean isNested(File parent, File file) throws IOException {
        String parentPath = parent.getCanonicalPath();
        parentPath = parentPath.endsWith(File.separator)? parentPath : parentPath + File.separator;
        return file.getCanonicalPath().startsWith(parentPath);
    }

    public boolean hasNext() {
        while (!inProcess.isEmpty() && !filter.accept(root, inProcess.getFirst())) {
            processIfDirectory(inProcess.removeFirst());
        }
        return !inProcess.isEmpty();
    }

    public File next() {
        hasNext();
        // On an exhausted iterator, removeFirst throws NoSuchElementException.
        return processIfDirectory(inProcess.removeFirst());
    }

    public void remove() {}
    
}
